/*
 * Mutable holder of one purchase that is filled in step by step. The caller sets the starting
 * fields, and PaymentFlow stores the payment id, product id and item info that it gets from the
 * server. DeveloperPayload reads the fields to build the payload. Nothing is validated: unset
 * strings stay null and unset numbers stay 0, except itemInfo.
 */
package com.norratro.purchase.googlev3;

/**
 * The data of one Google Play purchase: what the purchase screen was started with and what the
 * server returned on the way.
 */
final class GgeePurchase {
	private String appId;
	private String accessToken;
	private String settlementType;
	private int coinId;
	/**
	 * When true, PaymentFlow.requestPaymentId skips the payment id request, as it also does for
	 * social purchases.
	 */
	private boolean chargeCoinOnly;
	private int itemId;
	private boolean social;
	/**
	 * Parsed with CoinNotifier.parseCoinValue and clamped to at least 0 when the item is bought
	 * with coins.
	 */
	private String itemCoinQuantity;
	private String coinQuantity;
	private String itemCode;
	/**
	 * Filled by PaymentFlow.requestPaymentId for item purchases; social and coin-only purchases
	 * skip that request and keep whatever was here.
	 */
	private String paymentId;
	/**
	 * Sent to the server by several PaymentFlow steps, and used as the session key when it is
	 * neither null nor empty.
	 */
	private String gsSig;
	private String productId;
	/**
	 * Starts as "" and stays so until purchaseItemWithCoin stores the server's answer.
	 */
	private String itemInfo = "";

	String getAppId() {
		return appId;
	}

	void setAppId(String appId) {
		this.appId = appId;
	}

	String getAccessToken() {
		return accessToken;
	}

	void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	String getSettlementType() {
		return settlementType;
	}

	void setSettlementType(String settlementType) {
		this.settlementType = settlementType;
	}

	int getCoinId() {
		return coinId;
	}

	void setCoinId(int coinId) {
		this.coinId = coinId;
	}

	boolean isChargeCoinOnly() {
		return chargeCoinOnly;
	}

	void setChargeCoinOnly(boolean chargeCoinOnly) {
		this.chargeCoinOnly = chargeCoinOnly;
	}

	int getItemId() {
		return itemId;
	}

	void setItemId(int itemId) {
		this.itemId = itemId;
	}

	boolean isSocial() {
		return social;
	}

	void setSocial(boolean social) {
		this.social = social;
	}

	String getItemCoinQuantity() {
		return itemCoinQuantity;
	}

	void setItemCoinQuantity(String itemCoinQuantity) {
		this.itemCoinQuantity = itemCoinQuantity;
	}

	String getCoinQuantity() {
		return coinQuantity;
	}

	void setCoinQuantity(String coinQuantity) {
		this.coinQuantity = coinQuantity;
	}

	String getItemCode() {
		return itemCode;
	}

	void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	String getPaymentId() {
		return paymentId;
	}

	void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	String getGsSig() {
		return gsSig;
	}

	void setGsSig(String gsSig) {
		this.gsSig = gsSig;
	}

	/** The Google Play product id (SKU) to buy. */
	String getProductId() {
		return productId;
	}

	void setProductId(String productId) {
		this.productId = productId;
	}

	/** The item bought, as the server returned it. */
	String getItemInfo() {
		return itemInfo;
	}

	void setItemInfo(String itemInfo) {
		this.itemInfo = itemInfo;
	}

	@Override
	public String toString() {
		// The access token and session key are left out.
		return "GgeePurchase [appId=" + appId + ", settlementType=" + settlementType + ", coinId=" + coinId
				+ ", chargeCoinOnly=" + chargeCoinOnly + ", itemId=" + itemId + ", social=" + social
				+ ", itemCoinQuantity=" + itemCoinQuantity + ", coinQuantity=" + coinQuantity + ", itemCode="
				+ itemCode + ", paymentId=" + paymentId + ", productId=" + productId + "]";
	}
}

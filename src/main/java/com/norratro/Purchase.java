/*
 * Holds a user access token plus the purchase settings a caller fills in through its setters;
 * package-private getters expose them within this package. GgeeSdk passes a Purchase to
 * PurchaseBridge to start the purchase screens. Each query method calls the PurchaseBridge
 * singleton with the stored token, and most also pass the item code, so setItemCode must come
 * before those calls. queryPurchasedInfoByPaymentId reads the item code and order date that the
 * bridge holds after its purchase check. The static helpers act on the bridge directly and turn
 * exceptions into an empty result or nothing.
 */
package com.norratro;

import java.io.IOException;

/***********************************************************************************
 * Class Name:
 *    Purchase
 * Description:
 *    ゲーム課金関連
 **********************************************************************************/
public final class Purchase
{
    //-----------------------------
    // 内部変数領域
    //-----------------------------
    /** アプリケーションのアクセストークン */
	private String mAccessToken;

    /** アイテム説明 */
    private String mItemList;

    /** アイテムコード（アプリケーションコード） */
    private String mItemCode;

    /** アイコン表示 */
    private String mIconDir;

    // 背景イメージ
    /** 背景イメージ byteデータ */
    private byte[] mBgBuffer;
    /** 背景イメージ リソースID */
    private int mBgImgResId = -1;
    /** 背景イメージ モード  */
    private int mBgImgMode;

    /**
     * ゲーム決済のオプション
     */
    private String mPurchaseOption;

    /**
     * コインid
     *
     */
    private int mCoinId;

    /**
     * 結果リスナー
     *
     */
    private PurchaseOnResultListener mListener;

    //-----------------------------
    // コンストラクタ領域
    //-----------------------------
    /**
     * コンストラクタ 内部AccessTokenを設定
     *
     */
    public Purchase(final String token){
    	// Stored as given and passed to every query below.
    	mAccessToken = token;
    }

    //-----------------------------
    // アクセサ領域
    //-----------------------------
    /************************************************************
     * Method Name:
     *    setItemList
     * Description:
     *    アイテムの説明の指定
     * Remark:
     *    -
     ************************************************************/
    public void setItemList(final String itemList) {
        mItemList = itemList;
    }

    /************************************************************
     * Method Name:
     *    setItemCode
     * Description:
     *    アイテムコードの指定
     * Remark:
     *    -
     ************************************************************/
    public void setItemCode(final String itemcode) {
        // Used by the item-based queries, the history query, purchase start and completion, and
        // the coin list; it is null until set.
        mItemCode = itemcode;
    }

    /************************************************************
     * Method Name:
     *    setIconDir
     * Description:
     *    アイコンフォルダの指定
     * Remark:
     *    -
     ************************************************************/
    public void setIconDir(final String iconDir) {
        mIconDir = iconDir;
    }

    /**
     * ゲーム決済のオプションを指定する
     */
    public void setPurchaseOption(String purchaseOption) {
		mPurchaseOption = purchaseOption;
	}

    /**
     * コインIDを指定する
     */
	public void setCoinId(int coinId) {
    	// Stays 0 when this is never called.
    	mCoinId = coinId;
	}

	/************************************************************
     * Method Name:
     *    setBackgroundImageResource
     * Description:
     *    背景画像をリソースIDで指定する
     * Remark:
     *    -
     ************************************************************/
    public void setBackgroundImageResource(final int imgId,
            final int imgMode) {
        // The resource ID and the byte buffer are kept in separate fields and neither setter
        // clears the other, but they share one mode, so the last call sets it.
        mBgImgResId = imgId;
        mBgImgMode = imgMode;
    }

    /************************************************************
     * Method Name:
     *    setBackgroundImage
     * Description:
     *    背景画像を指定する
     * Remark:
     *    -
     ************************************************************/
    public void setBackgroundImage(final byte[] image,
            final int imgMode) {
        // The array itself is kept, so changes the caller makes to it later are seen here.
        mBgBuffer = image;
        mBgImgMode = imgMode;
    }

    public void setResultListener(final PurchaseOnResultListener listener) {
        mListener = listener;
    }

    //-----------------------------
    // ロジック領域
    //-----------------------------
    String getAccessToken() {
    	// These package-private getters return the stored values unchanged and are visible only
    	// inside com.norratro.
    	return mAccessToken;
    }

    String getItemList() {
        return mItemList;
    }

    String getItemCode() {
        return mItemCode;
    }

    String getIconDir() {
        return mIconDir;
    }
    byte[] getBackgroundBuffer() {
        return mBgBuffer;
    }
    int getBackgroundResId() {
        // Returns -1 when no resource has been set.
        return mBgImgResId;
    }
    int getBackgroundMode() {
        return mBgImgMode;
    }

    String getPurchaseOption() {
    	return mPurchaseOption;
    }

    int getCoinId() {
    	return mCoinId;
    }


    PurchaseOnResultListener getResultListener() {
        return mListener;
    }

    //-----------------------------
    // 補助ロジック領域
    //-----------------------------
    /**
     * 購入日時を返す
     *
     */
    public String getOrderData() {
	    // Reads from the PurchaseBridge singleton rather than from this object, so every Purchase
	    // instance sees the same value.
	    return PurchaseBridge.getInstance().getPurchasedOrderDate();
    }

    /************************************************************
     * Method Name:
     *    queryIsPurchasedPaymentId
     * Description:
     *    決済IDが購入済みかをチェックする
     * Argument:
     *    -
     * Remark:
     *    -
     * @param paymentId
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     ************************************************************/
    public boolean queryIsPurchasedPaymentId(String paymentId)
            throws IllegalArgumentException, IOException {
    	// Checks the payment ID with this object's token; the item code is not used.
    	return PurchaseBridge.getInstance().isPurchased(mAccessToken,
                paymentId);
    }

    /************************************************************
     * Method Name:
     *    queryPurchasedInfoByPaymentId
     * Description:
     *    決済IDで購入状況を問い合わせ、その情報を返す
     * Argument:
     *    -
     * Remark:
     *    -
     * @param paymentId
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     ************************************************************/
    public PurchasedInfo queryPurchasedInfoByPaymentId(String paymentId)
            throws IllegalArgumentException, IOException {
        // The boolean result is dropped; this call comes first, and then the bridge's stored item
        // code and order date are read.
        queryIsPurchasedPaymentId(paymentId);
        String itemCode = PurchaseBridge.getInstance().getPurchasedItemCode();
        String purchasedDate = PurchaseBridge.getInstance().getPurchasedOrderDate();
        // If either value is missing it returns null instead of a half-filled PurchasedInfo.
        if (itemCode == null || purchasedDate == null) {
            return null;
        }
        PurchasedInfo info = new PurchasedInfo(itemCode, purchasedDate);
        return info;
    }

    /************************************************************
     * Method Name:
     *    queryIsPurchasedItemCode
     * Description:
     *    アイテムコードが購入済みかをチェックする
     * Argument:
     *    -
     * Remark:
     *    -
     * @return
     * @throws IOException
     * @throws IllegalArgumentException
     ************************************************************/
    public boolean queryIsPurchasedItemCode() throws IllegalArgumentException, IOException {
    	// Uses the item code set earlier, which is null if setItemCode was never called.
    	return PurchaseBridge.getInstance().isPurchasedHistory(mAccessToken,
                mItemCode);
    }

    /************************************************************
     * Method Name:
     *    queryHistoryString
     * Description:
     *    購入履歴の取得
     * Argument:
     *    -
     * Remark:
     *    -
     * @param succession 取得履歴の続き
     * @param purchaseRange 購入履歴の取得範囲
     * @return
     ************************************************************/
    public String queryHistoryString(final String succession, final int purchaseRange)
            throws IllegalArgumentException, IOException {
        // succession and purchaseRange are passed to the bridge unchanged, along with the token
        // and item code.
        return PurchaseBridge.getInstance().getPurchaseHistory(mAccessToken,
                mItemCode, succession, purchaseRange);
    }

    /************************************************************
     * Method Name:
     *    getSavedPaymentId
     * Description:
     *    保存されたpaymentIdの取得
     * Argument:
     *    -
     * Remark:
     *    -
     * @return
     ************************************************************/
    public static String getSavedPaymentId() {
        try {
            // Any exception, including from getInstance, is turned into an empty string.
            String paymentId = PurchaseBridge.getInstance().getSavedPaymentId();
            return paymentId;
        } catch (Exception e) {
            return "";
        }
    }

    /************************************************************
	 * Method Name:
	 *    clearSavedPaymentId
	 * Description:
	 *    保存されたpaymentIdのクリア
	 ************************************************************/
    public static void clearSavedPaymentId() {
        try {
            // Exceptions are swallowed and the call just ends.
            PurchaseBridge.getInstance().clearSavedPaymentId();
        } catch (Exception e) {
            return;
        }
    }

    /************************************************************
     * Method Name:
     *    queryItemList
     * Description:
     *    アイテムリストの取得。
     * Argument:
     *    -
     * Remark:
     *    -
     * @return JSONString.
     * @throws IOException
     * @throws IllegalArgumentException
     ************************************************************/
    public String queryItemList() throws IllegalArgumentException, IOException, Exception {
    	return PurchaseBridge.getInstance().getItemList(mAccessToken);
    }

    /************************************************************
     * Method Name:
     *    queryItemInfo
     * Description:
     *    アイテム明細の取得
     * Argument:
     *    -
     * Remark:
     *    -
     ************************************************************/
    public String queryItemInfo() throws IllegalArgumentException, IOException, Exception {
    	return PurchaseBridge.getInstance().getItemInfo(mAccessToken,
                mItemCode);
    }

    /************************************************************
     * Method Name:
     *    queryUserCoinBalance
     * Description:
     *    ユーザーのコイン残高を取得する
     * Argument:
     *    -
     * Remark:
     *    -
     * @return JSONString.
     * @throws IOException
     * @throws IllegalArgumentException
     ************************************************************/
    public String queryUserCoinBalance()
            throws IllegalArgumentException, IOException, Exception {
        return PurchaseBridge.getInstance().getUserCoinBalance(mAccessToken);
    }

    /************************************************************
     * Method Name:
     *    startItemPurchase
     * Description:
     *    アイテムの購入開始
     * Argument:
     *    -
     * Remark:
     *    -
     * @throws IOException
     * @throws IllegalArgumentException
     ************************************************************/
    public int startItemPurchase() throws IllegalArgumentException, IOException, Exception {
        // Returns the bridge's int result unchanged.
        return PurchaseBridge.getInstance().startItemPurchase(mAccessToken,
                mItemCode);
    }

    /************************************************************
      * Method Name:
      *    queryPaymentId
      * Description:
      *    決済開始IDの取得
      * Argument:
      *    -
      * Remark:
      *    -
      * @return paymentId.
      ************************************************************/
     public String queryPaymentId() throws IllegalArgumentException, IOException, Exception {
     	// The returned payment ID is the one completeItemPurchase takes, for the same item code.
     	return PurchaseBridge.getInstance().getPaymentId(mAccessToken,
                 mItemCode);
     }

     /************************************************************
 	 * Method Name:
 	 *    completeItemPurchase
 	 * Description:
 	 *    アイテムの購入完了
 	 * Argument:
 	 *    -
 	 * Remark:
 	 *    -
 	 * @param paymentId 決済開始IDを指定してください
 	 * @return
 	 ************************************************************/
    public boolean completeItemPurchase(final String paymentId) throws IllegalArgumentException, IOException, Exception {
        // Completes the purchase with the token, the stored item code and the payment ID from
        // queryPaymentId.
        return PurchaseBridge.getInstance().completeItemPurchase(mAccessToken,
                mItemCode, paymentId);
    }
           
    /**
     * 決済オプションを取得して返す。
     */
    public String queryPurchaseOption() throws IllegalArgumentException, IOException, Exception {
    	// Uses only the token, not the item code.
    	return PurchaseBridge.getInstance().getPurchaseOption(mAccessToken);
    }
    
	 /************************************************************
	 * Method Name:
	 *    queryCoinList
	 * Description:
	 *    コインリストを取得して返す。
	 * Argument:
	 *    -
	 * Remark:
	 *    -
	 * @param serviceType サービス種別
	 ************************************************************/
    public String queryCoinList(String serviceType) throws IllegalArgumentException, IOException, Exception {
    	// serviceType is passed through unchanged together with the token and item code.
    	return PurchaseBridge.getInstance().getCoinList(mAccessToken, mItemCode, serviceType);
    }
    
    /** ゲーム決済で利用する通貨名をセットします */
    public static void setCurrencyName(final String name) {
    	try {
    		// Static and does not depend on any instance; the name goes to setPurchaseKey, and a
    		// failure is dropped without any signal to the caller.
    		PurchaseBridge.getInstance().setPurchaseKey(name);
    	} catch (Exception e) {} // 握りつぶし
    }
}

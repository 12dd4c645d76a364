/*
 * Groups four stateless ServerConfig tables, nested as static classes, each answering every getter
 * with a constant. They differ in host names, support address and payment hosts, and in whether an
 * avatar package and a game id are set.
 */
package com.norratro.service.market;

import com.norratro.service.ServerConfig;

/**
 * Production host tables, one per region string. All report environment id 0 and ports 80 and 443
 * whatever index is passed. StagingServerConfigs mirrors each table with environment id 1.
 */
public class ServerConfigs {

    /**
     * Region "kr_kakao". Login, account, payment and payment API all use one host, while store,
     * jacket and API each have their own. The avatar package and game id are empty strings.
     */
    public static class KoreaKakaoServerConfig implements ServerConfig {

		@Override
		public int getHttpPort(int index) {
		    return 80;
		}

		@Override
		public int getHttpsPort(int index) {
		    return 443;
		}

		@Override
		public int getEnvironmentId() {
			return 0; 
		}

		/**
		 * All four production tables return this same AP server host.
		 */
		@Override
		public String getApServerHost() {
			return "ap.portal-a.example";
		}

		/**
		 * In every production table the login and account hosts are equal; each staging table
		 * splits them.
		 */
		@Override
		public String getLoginHost() {
			return "a-ap.portal-b.example";
		}

		@Override
		public String getAccountHost() {
		    return "a-ap.portal-b.example";
		}

		@Override
		public String getStoreHost() {
			return "a-store.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "a-jacket.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "a-api.portal-b.example";
		}

		@Override
		public String getSupportEmail() {
			return "gb_sys@portal-c.example";
		}

		@Override
		public String getPaymentErrorUrl(){
			// All four production tables return the same payment error page.
			return "http://portal-b.example/google-iab/1/paymenterror.html";
		}

		@Override
		public String getPaymentHost() {
		    return "a-ap.portal-b.example";
		}

		@Override
		public String getPaymentApiHost() {
		    return "a-ap.portal-b.example";
		}

		@Override
		public String getRegion() {
			return "kr_kakao";
		}

		@Override
		public String getAvatarPackage() {
			return "";
		}

		@Override
		public String getGameId() {
			return "";
		}
    }

    /**
     * Region "jp". This is the only production table with a non-empty avatar package and game id,
     * and its login and account hosts equal its AP server host.
     */
    public static class JapanServerConfig implements ServerConfig {

		@Override
		public int getHttpPort(int index) {
			return 80;
		}		

		@Override
		public int getHttpsPort(int index) {
			return 443;
		}	

		@Override
		public int getEnvironmentId() {
			return 0; 
		}

		@Override
		public String getApServerHost() {
			return "ap.portal-a.example";
		}	
		
		@Override
		public String getLoginHost() {
		    return "ap.portal-a.example";
		}
		
		@Override
		public String getAccountHost() {
		    return "ap.portal-a.example";
		}
		
		@Override
		public String getStoreHost() {
			return "store.portal-a.example";
		}

		@Override
		public String getJacketHost() {
			return "jacket.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "api.portal-b.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "support@portal-b.example";
		}

		@Override
		public String getPaymentErrorUrl(){
			return "http://portal-b.example/google-iab/1/paymenterror.html";
		}
		
		@Override
		public String getPaymentHost() {
			return "pf.portal-b.example";
		}

		@Override
		public String getPaymentApiHost() {
			return "pf-api.portal-b.example";
		}		

		@Override
		public String getRegion() {
			return "jp";
		}
		
		@Override
		public String getAvatarPackage() {
			return "com.norratro.avatar";
		}
		
		@Override
		public String getGameId() {
			// The game id is kept as a string, and the staging Japan table returns a different
			// value.
			return "1681";
		}		
    }

    /**
     * Region "kr". The payment and payment API hosts are the literal "not_support" rather than a
     * host name, as they are in the Google table and in the staging Korea and Google tables.
     */
    public static class KoreaServerConfig implements ServerConfig {

		@Override
		public int getHttpPort(int index) {
		    return 80;
		}

		@Override
		public int getHttpsPort(int index) {
		    return 443;
		}
		
		@Override
		public int getEnvironmentId() {
			return 0; 
		}

		@Override
		public String getApServerHost() {
			return "ap.portal-a.example";
		}
	
		@Override
		public String getLoginHost() {
			return "k-ap.portal-b.example";
		}	
		
		@Override
		public String getAccountHost() {
		    return "k-ap.portal-b.example";
		}
		
		@Override
		public String getStoreHost() {
			return "k-store.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "k-jacket.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "k-api.portal-b.example";
		}

		@Override
		public String getSupportEmail() {
			return "contact-gb@portal-b.example";
		}
		
		@Override
		public String getPaymentErrorUrl(){
			return "http://portal-b.example/google-iab/1/paymenterror.html";
		}

		@Override
		public String getPaymentHost() {
		    return "not_support";
		}
		
		@Override
		public String getPaymentApiHost() {
		    return "not_support";
		}
		
		@Override
		public String getRegion() {
			return "kr";
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getGameId() {
			return "";
		}		
    }

    /**
     * Region "gg". Its login, account, store, jacket and API hosts follow the same naming pattern
     * as the Korea table, with a different leading letter.
     */
    public static class GoogleServerConfig implements ServerConfig {

		@Override
		public int getHttpPort(int index) {
		    return 80;
		}
		
		@Override
		public int getHttpsPort(int index) {
		    return 443;
		}	

		@Override
		public int getEnvironmentId() {
			return 0; 
		}

		@Override
		public String getApServerHost() {
			return "ap.portal-a.example";
		}	
		
		@Override
		public String getLoginHost() {
			return "g-ap.portal-b.example";
		}	
		
		@Override
		public String getAccountHost() {
		    return "g-ap.portal-b.example";
		}
		
		@Override
		public String getStoreHost() {
			return "g-store.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "g-jacket.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "g-api.portal-b.example";
		}

		@Override
		public String getSupportEmail() {
			return "support-am@portal-b.example";
		}	
		
		@Override
		public String getPaymentErrorUrl(){
			return "http://portal-b.example/google-iab/1/paymenterror.html";
		}
	
		@Override
		public String getPaymentHost() {
		    return "not_support";
		}
		
		@Override
		public String getPaymentApiHost() {
		    return "not_support";
		}
		
		@Override
		public String getRegion() {
			return "gg";
		}
		
		@Override
		public String getAvatarPackage() {
			return "";
		}
		
		@Override
		public String getGameId() {
			return "";
		}	
    }
}

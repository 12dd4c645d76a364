/*
 * Four staging ServerConfig tables, each reporting environment id 1. Each also returns the same
 * region string, login host and support address as its production counterpart in ServerConfigs.
 * All other hosts use staging names, and every table returns one shared staging payment error
 * page. The Japan and Kakao tables keep ports 80 and 443, while the Korea and Google tables use
 * fixed or index-dependent ports.
 */
package com.norratro.service.market;

import com.norratro.service.ServerConfig;

public class StagingServerConfigs {

    /**
     * Staging counterpart of JapanServerConfig. Unlike production, its AP server, login and
     * account hosts are three different names.
     */
    public static class StagingJapanServerConfig implements ServerConfig { 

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
			return 1; 
		}

		@Override
		public String getApServerHost() {
			return "sb-ap.portal-a.example";
		}	
		
		@Override
		public String getLoginHost() {
		    return "ap.portal-a.example";
		}
		
		@Override
		public String getAccountHost() {
			return "ap.sb.portal-b.example";
		}
		
		@Override
		public String getStoreHost() {
			return "store.sb.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "jacket.sb.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "api.sb.portal-b.example";
		}
			
		@Override
		public String getSupportEmail() {
			return "support@portal-b.example";
		}	
		
		@Override
		public String getPaymentErrorUrl(){
			return "http://stg-web.portal-b.example/google-iab/1/paymenterror.html";
		}
	
		@Override
		public String getPaymentHost() {
			return "sb.pf.portal-b.example";
		}
		
		@Override
		public String getPaymentApiHost() {
			return "sb.pf-api.portal-b.example";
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
			// Differs from the production Japan game id, so getGameId callers see a different
			// value in each environment.
			return "1657";
		}		
    }

    /**
     * Ports are fixed at 10080 and 10443 whatever index is passed. Account, store, jacket and API
     * share one staging host.
     */
    public static class StagingKoreaServerConfig implements ServerConfig { 
		@Override
		public int getHttpPort(int index) {
			return 10080;
		}
			
		@Override
		public int getHttpsPort(int index) {
			return 10443;
		}

		@Override
		public int getEnvironmentId() {
			return 1; 
		}

		@Override
		public String getApServerHost() {
			return "stg.portal-a.example";
		}	

		@Override
		public String getLoginHost() {
		    // Login stays on the production Korea host while the other hosts move to a staging
		    // name.
		    return "k-ap.portal-b.example";
		}
		
		@Override
		public String getAccountHost() {
		    return "stg-k.portal-b.example";
		}
				
		@Override
		public String getStoreHost() {
			return "stg-k.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "stg-k.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "stg-k.portal-b.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "contact-gb@portal-b.example";
		}
		
		@Override
		public String getPaymentErrorUrl(){
			return "http://stg-web.portal-b.example/google-iab/1/paymenterror.html";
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
     * Staging counterpart of KoreaKakaoServerConfig with standard ports. Unlike production, its
     * payment hosts are separate staging names rather than the login host.
     */
    public static class StagingKoreaKakaoServerConfig implements ServerConfig { 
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
			return 1; 
		}
		
		@Override
		public String getApServerHost() {
			return "stg.portal-a.example";
		}	

		@Override
		public String getLoginHost() {
		    return "a-ap.portal-b.example";
		}
		
		@Override
		public String getAccountHost() {
		    return "stg-a.portal-b.example";
		}

		@Override
		public String getStoreHost() {
			return "stg-a.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "stg-a.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "stg-a.portal-b.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "gb_sys@portal-c.example";
		}		

		@Override
		public String getPaymentErrorUrl(){
			return "http://stg-web.portal-b.example/google-iab/1/paymenterror.html";
		}

		@Override
		public String getPaymentHost() {
			return "pf.stg-a.portal-b.example";
		}

		@Override
		public String getPaymentApiHost() {
			return "pf-api.stg-a.portal-b.example";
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

    public static class StagingGoogleServerConfig implements ServerConfig { 
		/**
		 * Index 2 (jacket) or 3 (api) gives 10080. Any other value, including 0, gives 30080.
		 */
		@Override
		public int getHttpPort(int index) {
			// The initial value acts as the default case, because the switch has no default branch
			// and any unlisted index, negative ones included, keeps 30080. Example: index 3 falls
			// through from case 2 and sets 10080, while index 4 returns 30080.
			int port = 30080;
			// indexに応じて、ポートを設定する。
			switch(index) {
			case 2:
			case 3:
				port = 10080;
				break;
			}
			
			return port;
		}
		
		/**
		 * Same index mapping as getHttpPort: 2 or 3 gives 10443, otherwise 30443.
		 */
		@Override
		public int getHttpsPort(int index) {
			// Kept in step with getHttpPort, so for the same index a caller gets either the
			// 10080/10443 pair or the 30080/30443 pair, never a mix.
			int port = 30443;
			// indexに応じて、ポートを設定する。
			switch(index) {
			case 2:
			case 3:
				port = 10443;
				break;
			}
			return port;
		}	
		
		@Override
		public int getEnvironmentId() {
			return 1; 
		}
		
		@Override
		public String getApServerHost() {
			return "stg.portal-a.example";
		}	
		
		@Override
		public String getLoginHost() {
		    return "g-ap.portal-b.example";
		}
		
		@Override
		public String getAccountHost() {
		    // Account and store share one staging host, and jacket and API share another.
		    return "stg-g-dl.portal-b.example";
		}

		@Override
		public String getStoreHost() {
			return "stg-g-dl.portal-b.example";
		}

		@Override
		public String getJacketHost() {
			return "stg-g.portal-b.example";
		}

		@Override
		public String getApiHost() {
			return "stg-g.portal-b.example";
		}
		
		@Override
		public String getSupportEmail() {
			return "support-am@portal-b.example";
		}		

		@Override
		public String getPaymentErrorUrl(){
			return "http://stg-web.portal-b.example/google-iab/1/paymenterror.html";
		}

		@Override
		public String getPaymentHost() {
		    // Payment hosts stay "not_support", matching the production Google table.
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

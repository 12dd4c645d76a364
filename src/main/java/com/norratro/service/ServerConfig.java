/*
 * Supplies the hosts, ports and other values of one server environment. The port getters take an
 * index, and the environment id tells production from staging.
 */
package com.norratro.service;

/**
 * One server set (hosts and ports) of one region; see market.ServerConfigs and
 * market.StagingServerConfigs.
 */
public interface ServerConfig {
	/**
	 * @param index port index: 1 store, 2 jacket, 3 api, 4 payment api, 5 market
	 */
	int getHttpPort(int index);

	/**
	 * Takes the same port indexes as getHttpPort.
	 */
	int getHttpsPort(int index);

	/**
	 * @return 0 production, 1 staging
	 */
	int getEnvironmentId();

	String getApServerHost();

	String getLoginHost();

	String getAccountHost();

	String getStoreHost();

	String getJacketHost();

	String getApiHost();

	String getSupportEmail();

	String getPaymentErrorUrl();

	String getPaymentHost();

	String getPaymentApiHost();

	String getRegion();

	String getAvatarPackage();

	String getGameId();
}

package com.norratro.ticket.c2dm;

import com.norratro.service.ServiceManager;

/**
 * Fixed once when the class loads, from the server address. Later changes to that address are
 * not picked up.
 */
public class RegistNotificationUrl {
	//Url
	public static final String registNotificationUrl =
		ServiceManager.getInstance().getServerAddress() +
		"api/gcm.registNotification";
}

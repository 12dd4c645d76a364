package com.norratro.ticket.c2dm;

import com.norratro.service.ServiceManager;

/**
 * Fixed once when the class loads, from the payment error URL base. Later changes to that base are
 * not picked up.
 */
public class RegistNotificationUrl {
	//Url
	public static final String registNotificationUrl =
		ServiceManager.getInstance().getPaymentErrorUrl() +
		"api/gcm.registNotification";
}

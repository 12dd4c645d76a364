/*
 * Lazily created singleton with three slots that start with the ticket handlers. Each slot is
 * overwritten by the overload that matches the handler's type.
 */
package com.norratro.c2dm;

import com.norratro.C2dmRegistrationReceiver;
import com.norratro.ticket.c2dm.C2dmRegistrationCheck;
import com.norratro.ticket.c2dm.TicketPurchaseHandler;

/**
 * Holds the push handlers that GgeeSdk registers: the listener that C2DMReceiverService calls,
 * the notification tap handler and the registration control. Adding a handler replaces the one
 * of the same kind. Until then the handlers are the ticket ones that GgeeSdk adds, so a push or a
 * tap that starts a new process, before the SDK is created, still finds them.
 */
public class C2dmManager {

	private static C2dmManager instance = null;

	private C2DMBaseService listener = new C2dmRegistrationReceiver();
	private C2DMNotification notification = new TicketPurchaseHandler();
	private C2dmControl control = new C2dmRegistrationCheck();

	/**
	 * Synchronized so two threads calling it first cannot create two instances; the slots
	 * themselves are read and written without locking.
	 */
	public static synchronized C2dmManager getInstance() {
		if (instance == null) {
			instance = new C2dmManager();
		}
		return instance;
	}

	/**
	 * There is no null check, so passing null empties the slot and getListener then returns null.
	 */
	public void addHandler(final C2DMBaseService handler) {
		listener = handler;
	}

	public void addHandler(final C2DMNotification handler) {
		notification = handler;
	}

	public void addHandler(final C2dmControl handler) {
		control = handler;
	}

	public C2DMBaseService getListener() {
		return listener;
	}

	public C2DMNotification getNotification() {
		return notification;
	}

	/**
	 * Registration control: registers or unregisters, and reads the extras of a launch from a
	 * tapped push.
	 */
	public C2dmControl getGcmHandler() {
		return control;
	}
}

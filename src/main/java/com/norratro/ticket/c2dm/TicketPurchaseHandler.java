package com.norratro.ticket.c2dm;

import com.norratro.c2dm.C2DMNotificationBase;

/**
 * Push notification tap handler for the ticket app: opens the launcher as C2DMNotificationBase
 * does.
 */
public class TicketPurchaseHandler extends C2DMNotificationBase {
}

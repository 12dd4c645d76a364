/*
 * Keeps every AmTicket setting but reports region 6 instead of 1.
 */
package com.norratro.service.market;

public class AmTicketAlt extends AmTicket {

    public AmTicketAlt() {
    }

    @Override
    public int getRegion() {
        return 6;
    }

}

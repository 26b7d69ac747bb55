/*
 * Inherits all behaviour of BidSystemPersist17V1_2 without overriding anything.
 */
package com.drametia.mole.bid.project.persistent;

public class BidSystemPersist17V2_0 extends BidSystemPersist17V1_2 {

}

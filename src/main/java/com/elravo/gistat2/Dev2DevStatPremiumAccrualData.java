/*
 * The class is Serializable so that it can also be kept by Java serialization, and its two field
 * names become the JSON keys "time" and "amount".
 */
package com.elravo.gistat2;

import java.io.Serializable;

/**
 * One premium accrual: its unix time and amount, as Gson writes them into the JSON body.
 */
public final class Dev2DevStatPremiumAccrualData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long time;
	private float amount;
	
	protected Dev2DevStatPremiumAccrualData(long pTime, float pAmount) {
		time = pTime;
		amount = pAmount;
	}
	
}

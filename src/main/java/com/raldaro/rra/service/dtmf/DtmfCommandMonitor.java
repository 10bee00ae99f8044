/*
 * Contract for a source of finished DTMF command strings, with a link step, a start step and one
 * listener.
 */
package com.raldaro.rra.service.dtmf;

import com.raldaro.rra.bsp.RiComm;

/*
 * DTMF Command monitor 
 */

public interface DtmfCommandMonitor {

	public void setRiCommLink( RiComm riCommLink );
	public void start();
	public void registerCommandListener(DtmfCommandEventListener listener);
	
}

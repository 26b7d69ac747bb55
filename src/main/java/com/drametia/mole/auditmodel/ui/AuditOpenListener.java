/*
 * Wraps a fixed array of open listeners so that the given project event listener is registered
 * with the project helper manager only while they handle an event. The finally block removes it
 * again even when one of them throws.
 */
package com.drametia.mole.auditmodel.ui;

import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Registers the project event listener while the wrapped open listeners run.
 */
public class AuditOpenListener  implements Listener{
	private Listener[] openListeners;
	private IPrjEventListener eventListener;
	
	
	public AuditOpenListener(Listener[] openListeners,IPrjEventListener eventListener){
		this.openListeners=openListeners;
		this.eventListener=eventListener;
	}


	@Override
	public void handleEvent(Event event) {
		ProjectHelperManager.getInstance().addListener(eventListener);
		try{
			for(Listener listener:openListeners){
				listener.handleEvent(event);
			}
		}finally{
			ProjectHelperManager.getInstance().removeListener(eventListener);
		}
		
	}

}

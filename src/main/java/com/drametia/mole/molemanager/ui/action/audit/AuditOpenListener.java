/*
 * Wraps toolbar open listeners so that a project event listener is registered with
 * ProjectHelperManager only while they run.
 */
package com.drametia.mole.molemanager.ui.action.audit;

import com.drametia.mole.project.projectmanager.IPrjEventListener;
import com.drametia.mole.project.projectmanager.ProjectHelperManager;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 审核打开功能监听器
 */
public class AuditOpenListener implements Listener
{
    private Listener[] openListeners;

    private IPrjEventListener eventListener;

    public AuditOpenListener(Listener[] openListeners, IPrjEventListener eventListener)
    {
        super();
        this.openListeners = openListeners;
        this.eventListener = eventListener;
    }

    /**
     * 功能:事件处理
     * @param event
     */
    @Override
    public void handleEvent(Event event)
    {
        // Registered before the wrapped listeners run, so project events they raise reach it. The
        // finally block removes it even when one of them throws, so it never stays registered.
        ProjectHelperManager.getInstance().addListener(eventListener);
        try {
            for (Listener listener : openListeners) {
                listener.handleEvent(event);
            }
        }
        finally {
            ProjectHelperManager.getInstance().removeListener(eventListener);
        }
    }

}

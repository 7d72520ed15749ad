/*
 * Platform stand-in for the web client: a user's session. It opens applications, hands events to
 * the bean methods named after them, runs long operations (at once, in the calling thread) and
 * records message boxes and warnings so that a caller can read them. No screen is drawn.
 */
package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;

public class WebClientSession
{
	private static final AtomicInteger ids = new AtomicInteger();
	private static final int NONE = 0, RUNNING = 1, PENDING = 2, COMPLETED = 3;

	private final String id = String.valueOf(ids.incrementAndGet());
	private final UserInfo userInfo;
	private final MXSession mxSession;
	private AppInstance currentApp;
	private WebClientEvent currentEvent;
	private int longOp = NONE;
	private final List<MXException> messageBoxes = new ArrayList<MXException>();
	private final List<MXException> warnings = new ArrayList<MXException>();

	/**
	 * A session of a user; mxSession is the user's client session with the server (may be null).
	 */
	public WebClientSession(UserInfo userInfo, MXSession mxSession)
	{
		this.userInfo = userInfo;
		this.mxSession = mxSession;
	}

	/**
	 * Opens an application whose main bean shows a set of an object, and makes it current.
	 */
	public AppInstance openApp(String appId, String objectName, AppBean bean) throws MXException, RemoteException
	{
		currentApp = new AppInstance(appId, this);
		currentApp.start(objectName, bean);
		return currentApp;
	}

	/**
	 * Handles an event as the web client does: "dialogclose" closes the current page; otherwise
	 * the target bean's public method named after the event runs (an event no bean method
	 * handles opens the page of that name). A long operation started by the method runs at
	 * once; the method is then called once more with the operation completed. An MXException
	 * of the outermost event is shown as a message box, and 0 is returned; otherwise the
	 * method's result.
	 */
	public int handleEvent(WebClientEvent event) throws MXException, RemoteException
	{
		WebClientEvent previous = currentEvent;
		boolean outer = previous == null;
		currentEvent = event;
		if (outer)
			longOp = NONE;
		try
		{
			if (event.getType().equals("dialogclose"))
			{
				currentApp.popPage(currentApp.getCurrentPage(), true);
				return 1;
			}
			DataBean bean = currentApp.getDataBean(event.getTargetId());
			Method method = null;
			try
			{
				method = bean == null ? null : bean.getClass().getMethod(event.getType());
			}
			catch (NoSuchMethodException e)
			{
				// no handler: the event opens a page
			}
			if (method == null)
			{
				currentApp.openPage(event.getType());
				return 1;
			}
			int result = invoke(bean, method);
			if (outer && longOp == PENDING)
			{
				longOp = COMPLETED;
				result = invoke(bean, method);
			}
			return result;
		}
		catch (MXException e)
		{
			if (!outer)
				throw e;
			showMessageBox(e);
			return 0;
		}
		finally
		{
			currentEvent = previous;
			if (outer)
				longOp = NONE;
		}
	}

	private static int invoke(DataBean bean, Method method) throws MXException, RemoteException
	{
		try
		{
			Object result = method.invoke(bean);
			return result instanceof Integer ? (Integer) result : 1;
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof MXException)
				throw (MXException) cause;
			if (cause instanceof RemoteException)
				throw (RemoteException) cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new MXSystemException("system", "major", cause);
		}
		catch (IllegalAccessException e)
		{
			throw new MXSystemException("system", "major", e);
		}
	}

	/**
	 * Whether a long operation of the current event was started.
	 */
	public boolean hasLongOpStarted()
	{
		return longOp != NONE;
	}

	/**
	 * Whether the long operation of the current event finished.
	 */
	public boolean hasLongOpCompleted()
	{
		return longOp == COMPLETED;
	}

	/**
	 * Runs a bean method as a long operation: the first call runs it at once and gives false;
	 * inside that run it gives true (the caller does the work then); after it, false.
	 */
	public boolean runLongOp(DataBean bean, String methodName) throws MXException, RemoteException
	{
		if (longOp == RUNNING)
			return true;
		if (longOp != NONE)
			return false;
		Method method;
		try
		{
			method = bean.getClass().getMethod(methodName);
		}
		catch (NoSuchMethodException e)
		{
			throw new MXSystemException("system", "major", e);
		}
		longOp = RUNNING;
		try
		{
			invoke(bean, method);
		}
		finally
		{
			longOp = PENDING;
		}
		return false;
	}

	public WebClientEvent getCurrentEvent()
	{
		return currentEvent;
	}

	public AppInstance getCurrentApp()
	{
		return currentApp;
	}

	public String getCurrentPageId()
	{
		return currentApp.getCurrentPageId();
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public MXSession getMXSession()
	{
		return mxSession;
	}

	/**
	 * The HTTP request of the current event: null, as the stand-in's events come from no request.
	 */
	public HttpServletRequest getRequest()
	{
		return null;
	}

	/**
	 * The URL parameter that ties a link to this session.
	 */
	public String getUISessionUrlParameter()
	{
		return "uisessionid=" + id;
	}

	/**
	 * Shows an error or message in a message box (recorded, see getMessageBoxes).
	 */
	public void showMessageBox(MXException e)
	{
		messageBoxes.add(e);
	}

	public void showMessageBox(WebClientEvent event, String group, String key, Object[] params)
	{
		showMessageBox(group, key, params);
	}

	public void showMessageBox(String group, String key, Object[] params)
	{
		messageBoxes.add(new MXApplicationException(group, key, params));
	}

	/**
	 * The message boxes shown so far, in order.
	 */
	public List<MXException> getMessageBoxes()
	{
		return messageBoxes;
	}

	/**
	 * The text of a message for the user.
	 */
	public String getMessage(MXException e)
	{
		return e.getMessage();
	}

	/**
	 * Keeps a warning to be shown by handleMXWarnings.
	 */
	public void addWarning(MXException e)
	{
		warnings.add(e);
	}

	public void addMXWarnings(MXException[] list)
	{
		if (list != null)
			warnings.addAll(Arrays.asList(list));
	}

	/**
	 * Shows the kept warnings as message boxes; they are kept for later only when keep is true.
	 */
	public void handleMXWarnings(boolean keep)
	{
		messageBoxes.addAll(warnings);
		if (!keep)
			warnings.clear();
	}
}

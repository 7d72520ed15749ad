/*
 * Platform stand-in for the web client: an application open in a session. It keeps the
 * application's beans by id, its open pages (the main page first, then dialogs), the values put
 * on it and the URLs it was asked to open. No screen is drawn.
 */
package psdi.webclient.system.controller;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;

public class AppInstance
{
	private final String id;
	private final WebClientSession session;
	private final Map<String, DataBean> beans = new HashMap<String, DataBean>();
	private final Deque<String> pages = new ArrayDeque<String>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final List<String> openedURLs = new ArrayList<String>();
	private AppBean appBean;

	AppInstance(String id, WebClientSession session)
	{
		this.id = id;
		this.session = session;
		pages.push(id);
	}

	void start(String objectName, AppBean bean) throws MXException, RemoteException
	{
		appBean = bean;
		addBean(id, bean, null, objectName);
	}

	/**
	 * Creates a bean of the application under an id: its data is the relationship dataSource of
	 * the parent's current record (the parent's set when dataSource is null), or, without a
	 * parent, a set of the object dataSource. The bean is created by the current event, if any.
	 */
	public <T extends DataBean> T addBean(String beanId, T bean, DataBean parent, String dataSource) throws MXException, RemoteException
	{
		beans.put(beanId, bean);
		WebClientEvent event = session.getCurrentEvent();
		bean.create(this, parent, dataSource, event != null ? event : new WebClientEvent(beanId, id, null, session));
		return bean;
	}

	public String getId()
	{
		return id;
	}

	public WebClientSession getWebClientSession()
	{
		return session;
	}

	/**
	 * The bean of the application's main record set.
	 */
	public AppBean getAppBean()
	{
		return appBean;
	}

	/**
	 * A bean of the application by id, or null.
	 */
	public DataBean getDataBean(String beanId)
	{
		return beans.get(beanId);
	}

	/**
	 * The id of the page on top (the main page when no dialog is open).
	 */
	public String getCurrentPage()
	{
		return pages.peek();
	}

	public String getCurrentPageId()
	{
		return pages.peek();
	}

	/**
	 * Opens a page (a dialog) on top.
	 */
	public void openPage(String pageId)
	{
		pages.push(pageId);
	}

	/**
	 * Closes a page; the main page stays. Nothing is drawn, so closing at once or later is the same.
	 */
	public void popPage(String pageId, boolean removeImmediately)
	{
		if (!id.equals(pageId))
			pages.remove(pageId);
	}

	/**
	 * Opens a URL in a browser window; here the URL is recorded (see getOpenedURLs).
	 */
	public void openURL(String url, boolean newWindow, String target, String features)
	{
		openedURLs.add(url);
	}

	public void openURL(String url, boolean newWindow)
	{
		openURL(url, newWindow, null, null);
	}

	/**
	 * The URLs the application was asked to open, in order.
	 */
	public List<String> getOpenedURLs()
	{
		return openedURLs;
	}

	public void put(String key, Object value)
	{
		values.put(key, value);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public Object remove(String key)
	{
		return values.remove(key);
	}
}

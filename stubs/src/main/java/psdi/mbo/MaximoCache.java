/*
 * Platform stand-in: a named cache that the server keeps and reloads on request.
 */
package psdi.mbo;

import psdi.util.MXException;

public interface MaximoCache
{
	void init() throws MXException;

	void reload() throws MXException;

	void reload(String key) throws MXException;

	String getName();
}

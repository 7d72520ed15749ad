/*
 * Platform stand-in: an application error that asks the user a question (yes/no/cancel, ok, ...)
 * under an id. The code that raised it runs again with the user's answer, which the web client or
 * REST layer records per user and id with postUserInput; getUserInput hands it out once.
 */
package psdi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.security.UserInfo;
import psdi.server.MXServer;

public class MXApplicationYesNoCancelException extends MXApplicationException
{
	/** The answers given and not yet used, by user login id and question id. */
	private static final Map<String, Integer> answers = new ConcurrentHashMap<String, Integer>();
	private final String id;

	/**
	 * A question with an id, asked with the message of a group and key.
	 */
	public MXApplicationYesNoCancelException(String id, String group, String key, String[] params)
	{
		super(group, key, params);
		this.id = id;
	}

	/**
	 * The id of the question.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * The user's answer to a question (an option value such as 2 = ok, 4 = cancel, 8 = yes,
	 * 16 = no), used up by this call; -1 when the user has not answered yet.
	 */
	public static int getUserInput(String id, MXServer server, UserInfo userInfo)
	{
		Integer answer = answers.remove(userInfo.getLoginID() + "/" + id);
		return answer == null ? -1 : answer;
	}

	/**
	 * Records a user's answer to a question.
	 */
	public static void postUserInput(String id, int answer, UserInfo userInfo)
	{
		answers.put(userInfo.getLoginID() + "/" + id, answer);
	}
}

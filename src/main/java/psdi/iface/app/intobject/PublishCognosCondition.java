package psdi.iface.app.intobject;

import java.rmi.RemoteException;

import psdi.common.condition.CustomCondition;
import psdi.iface.mic.MicUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class PublishCognosCondition implements CustomCondition {
	public static final MXLogger INTEGRATIONLOGGER = MicUtil.INTEGRATIONLOGGER;

	/**
	 * Evaluates to true only when the Use With value is REPORTING (or not
	 * set) and the current user works in the base language.
	 * 
	 * @param mbo
	 *            The current Mbo input.
	 * @param param
	 *            Addition parameters.
	 * @return a boolean value indicating evaluation of the filter condition.
	 */
	@Override
	public boolean evaluateCondition(MboRemote mbo, Object param)
			throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled()) {
			INTEGRATIONLOGGER
					.debug("PublishCognosCondition evaluateCondition(MboRemote mbo, Object param) entry with mbo = "
							+ mbo + ", param = " + param);
		}

		String useWith = ((Mbo) mbo).getTranslator().toInternalString(
				"INTUSEWITH", mbo.getString("usewith"));

		if (useWith != null && !useWith.equalsIgnoreCase("REPORTING")) {
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER
						.debug("evaluateCondition(MboRemote mbo, Object param) exit, returning false because the Use With is not REPORTING.");
			}
			return false;
		}

		UserInfo ui = mbo.getUserInfo();
		if (!ui.getLangCode().equalsIgnoreCase(
				MXServer.getMXServer().getBaseLang())) {
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER
						.debug("evaluateCondition(MboRemote mbo, Object param) exit, returning false because the user is not a base language user.");
			}
			return false;
		}

		return true;
	}

	/**
	 * This operation is not supported by this implementation of the
	 * CustomCondition interface.
	 * 
	 * @param param
	 *            is input but not used.
	 * @param msr
	 *            is input but not used.
	 * @exception MXException
	 *                Always an MXSystemException with the
	 *                <code>cannot_use_condition</code> message key.
	 */
	@Override
	public String toWhereClause(Object param, MboSetRemote msr)
			throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isErrorEnabled()) {
			INTEGRATIONLOGGER
					.error("This condition class does not support the toWhereClause operation.");
		}

		throw new MXSystemException("iface", "cannot_use_condition");
	}
}

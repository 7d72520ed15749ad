/*
 * Platform stand-in: a row of CRONTASKINSTANCE (a scheduled instance of a cron task).
 */
package psdi.app.system;

import psdi.mbo.MboRemote;

public interface CrontaskInstanceRemote extends MboRemote
{
}

/*
 * Platform stand-in: a record that lives only in memory.
 */
package psdi.mbo;

public interface NonPersistentMboRemote extends MboRemote
{
}

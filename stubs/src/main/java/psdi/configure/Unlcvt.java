/*
 * Platform stand-in: the unload converter of the database-configuration utilities. The export code
 * names it only as a parameter type (and always passes null), so it holds nothing.
 */
package psdi.configure;

/**
 * Converts unloaded rows into load files; the stand-in has no such files to make.
 */
public class Unlcvt
{
}

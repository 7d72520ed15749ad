package psdi.iface.app.omp;

import psdi.mbo.MboRemote;

/**
 * A product installation (a row of OMP) that launch entries open their console URL on.
 */
public interface OmpRemote extends MboRemote
{
}

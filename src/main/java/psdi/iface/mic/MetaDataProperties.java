package psdi.iface.mic;

/**
 * Keys of the metadata that callers give with an invoke.
 */
public interface MetaDataProperties
{
	/** The object-structure filter (a Map) that limits what is serialized. */
	String OSFILTER = "osfilter";
}

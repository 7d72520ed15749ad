package psdi.iface.router;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Helpers of the handlers.
 */
public class Util
{
	private static final AtomicLong FILEID = new AtomicLong(System.currentTimeMillis());

	/**
	 * All bytes of a stream.
	 */
	public static byte[] getByteArrayFromInputStream(InputStream in) throws IOException
	{
		return in.readAllBytes();
	}

	/**
	 * Writes data into a new file of a unique name (prefix_<id>.<extension>) in a folder, by
	 * default the given folder under the integration global folder; gives the file.
	 */
	static File writeNewFile(String folder, String defaultFolder, String prefix, String extension, byte[] data) throws MXException
	{
		try
		{
			File dir = new File(folder != null ? folder : MicUtil.getMeaGlobalDir() + File.separator + defaultFolder);
			dir.mkdirs();
			File file = new File(dir, prefix.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + FILEID.incrementAndGet() + extension);
			Files.write(file.toPath(), data == null ? new byte[0] : data, StandardOpenOption.CREATE_NEW);
			return file;
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}
	}
}

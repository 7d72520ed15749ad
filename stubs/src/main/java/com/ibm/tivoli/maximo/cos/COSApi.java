/*
 * Platform stand-in for the cloud object storage client. Object storage is not rebuilt: buckets
 * are folders of a local directory (system property mxe.cos.dir, default <java.io.tmpdir>/cos)
 * and objects are files in them; the service URL and keys are not used.
 */
package com.ibm.tivoli.maximo.cos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class COSApi
{
	private final File root;

	public COSApi(String url, String accessKey, String secretKey)
	{
		root = new File(System.getProperty("mxe.cos.dir", System.getProperty("java.io.tmpdir") + File.separator + "cos"));
	}

	/**
	 * The names of the objects of a bucket (an empty list for an unknown bucket).
	 */
	public List<String> getAllFiles(String bucketName)
	{
		List<String> names = new ArrayList<String>();
		File[] files = new File(root, bucketName).listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile())
					names.add(file.getName());
		return names;
	}

	/**
	 * The content of an object of a bucket.
	 */
	public byte[] getFile(String bucketName, String fileName) throws IOException
	{
		return Files.readAllBytes(new File(new File(root, bucketName), fileName).toPath());
	}
}

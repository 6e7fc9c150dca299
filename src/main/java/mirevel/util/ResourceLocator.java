/*
 * Resolves a relative name against the working directory into an absolute File or path string.
 */
package mirevel.util;

import java.io.File;

/**
 * @title 资源定位：相对路径按工作目录解析
 */
public class ResourceLocator
{
	public File getFile(String name)
	{
		return new File(name).getAbsoluteFile();
	}

	/**
	 * @param name
	 * @return 该文件的路径，供PdfReader打开
	 */
	public String getResource(String name)
	{
		return getFile(name).getPath();
	}
}

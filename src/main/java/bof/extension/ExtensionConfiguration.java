/*
 * Holds the directory setting for extension packages in one process-wide instance, created when
 * the class loads and returned by getInstance().
 */
package bof.extension;

/**
 * Extension的配置类，该类用来设置Extension相关的配置属性
 */
public class ExtensionConfiguration
{

	/**
	 * 存放所有扩展包的目录
	 */
	private String extensionsDir;

	/**
	 * 得到所有扩展包存放的目录
	 * 
	 * @return
	 */
	public String getExtensionsDir()
	{
		return extensionsDir;
	}

	public void setExtensionsDir(String extensionsDir)
	{
		this.extensionsDir = extensionsDir;
	}

	// 单实例模式，限制外部New该类
	protected ExtensionConfiguration()
	{
	}

	// 单实例模式，默认就构建一个
	private static ExtensionConfiguration instance = new ExtensionConfiguration();

	public static ExtensionConfiguration getInstance()
	{
		return instance;
	}

}

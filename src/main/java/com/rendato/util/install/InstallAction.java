package com.rendato.util.install;

/**
 * Each lifecycle call reports its outcome as InstallActionResults.
 */
public interface InstallAction
{
	/**
	 * perform the install action
	 */
	public InstallActionResults install();

	/**
	 * perform the uninstall action
	 */
	public InstallActionResults uninstall();

	/**
	 * perform the start action
	 */
	public InstallActionResults start();

	/**
	 * perform the stop action
	 */
	public InstallActionResults stop();

}

package com.rendato.util.install;

/**
 * The outcome of one lifecycle call of an InstallAction.
 */
public class InstallActionResults
{
}

/*
 * Implements the resource manager by handing every call to helpers inherited from
 * ResourceManagerBase. Plain names go straight to the internal string or message-format lookup.
 * Class-qualified names are first turned into one tag by getClassTagName. The formatString
 * variants fetch a MessageFormat through the matching public getMessageFormat, then pass it with
 * the arguments to formatMessageInternal, either returning a new String or appending to the
 * caller's StringBuffer.
 */
package com.rendato.util.resource;

import java.text.MessageFormat;
import java.util.Locale;

public class ResourceManagerLocal extends ResourceManagerBase implements ResourceManagerInterface
{
	@Override
	public void addResourceBundle(final String bundle_name)
	{
		// Bundles added without a loader are found through the class loader that loaded this
		// class.
		this.addResourceBundle(bundle_name, this.getClass().getClassLoader());
	}

	@Override
	public void addResourceBundle(final String bundle_name, ClassLoader loader)
	{
		// A null loader falls back to the system loader, so the null test below only bites on a
		// null bundle name, which is ignored without error.
		if (loader == null) loader = ClassLoader.getSystemClassLoader();
		if (bundle_name == null || loader == null) return;
		this.loadBundle(bundle_name, loader);
	}

	@Override
	public String getString(final String name, final Locale locale)
	{
		return this.getStringInternal(name, locale);
	}

	@Override
	public String getString(final Class the_class, final String name, final Locale locale)
	{
		return this.getStringInternal(this.getClassTagName(the_class, name), locale);
	}

	@Override
	public MessageFormat getMessageFormat(final String name, final Locale locale)
	{
		return this.getMessageFormatInternal(name, locale);
	}

	@Override
	public MessageFormat getMessageFormat(final Class the_class, final String name, final Locale locale)
	{
		return this.getMessageFormatInternal(this.getClassTagName(the_class, name), locale);
	}

	@Override
	public String formatString(final String name, final Object format_objs[], final Locale locale)
	{
		// Formatting goes through the public getMessageFormat, so a subclass overriding that
		// lookup changes formatted output too.
		return this.formatMessageInternal(this.getMessageFormat(name, locale), format_objs);
	}

	@Override
	public String formatString(final Class the_class, final String name, final Object format_objs[], final Locale locale)
	{
		return this.formatMessageInternal(this.getMessageFormat(the_class, name, locale), format_objs);
	}

	@Override
	public StringBuffer formatString(final String name, final Object format_objs[], final Locale locale, final StringBuffer string_buffer)
	{
		return this.formatMessageInternal(this.getMessageFormat(name, locale), format_objs, string_buffer);
	}

	@Override
	public StringBuffer formatString(final Class the_class, final String name, final Object format_objs[], final Locale locale, final StringBuffer string_buffer)
	{
		return this.formatMessageInternal(this.getMessageFormat(the_class, name, locale), format_objs, string_buffer);
	}

}

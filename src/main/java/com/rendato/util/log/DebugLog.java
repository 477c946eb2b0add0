package com.rendato.util.log;

import java.util.HashMap;
import java.util.Locale;

// Create a singleton debug log
public class DebugLog extends Log {

	/**
	 * Equality and hash use only name, so modules with the same name count as the same map entry.
	 */
	public static class DebuggableModule {
		String name;
		String abbrevName;
		String desc;
		boolean debugOn;
		
		DebuggableModule(String name, String abbrevName, String desc, boolean debugOn) {
			this.name = name;
			this.abbrevName = abbrevName;
			this.desc = desc;
			this.debugOn = debugOn;
		}
		
		public String getName() {
			return name;
		}
		
		public String getDesc() {
			return desc;
		}
		
		public boolean isDebugOn() {
			return debugOn;
		}
		
		public int hashCode() {
			return name.hashCode();
		}
		
		public boolean equals(Object obj) {
			DebuggableModule other = (DebuggableModule)obj;
			return name.equals(other.name);
		}
	}

	/**
	 * Built when the class loads, so the output class, path and name come from the
	 * com.rendato.debuglog system properties read at that moment.
	 */
	private static DebugLog debugLog = new DebugLog();
	/**
	 * Keyed by module name. It is read and changed while holding this map's lock.
	 */
	private static HashMap moduleMap = new HashMap();
	/**
	 * While true, debugOn reports every registered module as on. Switching any single module on
	 * clears it.
	 */
	private static boolean allOn = false;

	private static String [] levelNames = { "OFF", "MINIMUM", "MODERATE", "MAXIMUM" };

	public static final int DEBUG_OFF_VAL = 0;
	public static final int DEBUG_MIN_VAL = 1;
	public static final int DEBUG_MOD_VAL = 2;
	public static final int DEBUG_MAX_VAL = 3;

	// Define debug statement debug levels
	public static boolean DEBUG_MIN = true;
	public static boolean DEBUG_MOD = true;
	public static boolean DEBUG_MAX = true;
	
	public static final String ALL_MODULES_NAME = "allmodules";

	private DebugLog() {
		super(DebugLogProps.BASE_NAME, ".", "debug.log");
		output.setLogThreadName(true);
	}

	/**
	 * The cases fall through on purpose: a level sets its own flag and every lower one. For
	 * example, 2 sets DEBUG_MOD and DEBUG_MIN and leaves DEBUG_MAX false. Levels outside 1..3
	 * leave all three flags false.
	 */
	public static void setDebugLevel(int level) {
		DEBUG_MAX = false;
		DEBUG_MOD = false;
		DEBUG_MIN = false;

		switch(level) {
			case DEBUG_MAX_VAL:
				DEBUG_MAX = true;

			case DEBUG_MOD_VAL:
				DEBUG_MOD = true;

			case DEBUG_MIN_VAL:
				DEBUG_MIN = true;

			default:
				break;
		}
	}

	/**
	 * Reports the highest flag that is set, since the public flags can also be assigned directly.
	 */
	public static int getDebugLevel() {
		int rtn;

		if(DEBUG_MAX) {
			rtn = DEBUG_MAX_VAL;
		}
		else if(DEBUG_MOD) {
			rtn = DEBUG_MOD_VAL;
		}
		else if(DEBUG_MIN) {
			rtn = DEBUG_MIN_VAL;
		}
		else {
			rtn = DEBUG_OFF_VAL;
		}

		return rtn;
	}

	/**
	 * Clamps out-of-range levels: a negative level gives "OFF", and anything above 3 gives
	 * "MAXIMUM".
	 */
	public static String toStringDebugLevel(int level) {
		String rtn;

		if(level < 0) {
			rtn = levelNames[DEBUG_OFF_VAL];
		}
		else if(level > DEBUG_MAX_VAL) {
			rtn = levelNames[DEBUG_MAX_VAL];
		}
		else {
			rtn = levelNames[level];
		}

		return rtn;
	}

	public static void log(String text) {
		log(null, text);
	}

	/**
		If module not found in map, it is logged with no module name.
		If names collide, only one will be displayed.
	*/
	public static void log(String moduleName, String text) {
		String abbrevName = null;
		if (moduleName != null && moduleName.length() > 0) {
			DebuggableModule module = null;
			synchronized (moduleMap) {
				module = (DebuggableModule) moduleMap.get(moduleName);
			}
			if (module != null) {
				abbrevName = module.abbrevName;
			}
		}
		// Writes the abbreviation, not the full module name. An unknown module or a null
		// abbreviation leaves out the module column.
		debugLog.logEntry(abbrevName, text, null);
	}

	public static LogOutput getLogOutput() {
		return debugLog.output;
	}

	public static void close() {
		debugLog.output.close();
	}

	/**
		Sets the locale to use when formatting timestamps
		@param	locale  New locale
	*/
	public static void setLocale(Locale locale) {
		debugLog.output.setLocale(locale);
	}
	
	private static void updateAllOn() {
		DebuggableModule[] modules = getModules();
		for (int i = 0; i < modules.length; i++) {
			if (modules[i].debugOn) {
				allOn = false;
			}
		}
	}
	
	/**
	 * Clears every module's own flag, whatever onOff is.
	 */
	private static void setAllOn(boolean onOff) {
		allOn = onOff;
		DebuggableModule[] modules = getModules();
		for (int i = 0; i < modules.length; i++) {
			modules[i].debugOn = false;
		}
	}
	
	/**
		Returns true if all modules in the debug log map are on.
	*/
	public static boolean allModulesOn() {
		return allOn;
	}
	
	/**
		The abbreviatedName may only be the length of a tab.
		abbrevName and desc can be set to Null.
	*/
	public static void addModule(String name, String abbrevName, String desc, boolean debugOn) {

		// The reserved name addresses every module in setModuleState and toggleModuleState, so it
		// is never registered. A null name throws NullPointerException here.
		if (name.equals(ALL_MODULES_NAME)) {
			return;
		}
		
		synchronized (moduleMap) {
			DebuggableModule module = (DebuggableModule) moduleMap.get(name);
			// An existing entry is reused. Later calls only fill its empty abbrevName and desc.
			if (module == null) {
				module = new DebuggableModule(name, abbrevName, desc, debugOn);
				moduleMap.put(name, module);
			}
			if (desc == null) {
				desc = "";
			}
			// The abbreviation comes from the first four characters of desc, upper-cased:
			// "network" gives "NETW". A shorter desc is used whole.
			if (abbrevName == null || abbrevName.length() == 0) {
				if (desc.length() > 0) {
					if (desc.length() < 5)
						abbrevName = desc;
					else {
						abbrevName = desc.substring(0, 4);
					}
					abbrevName = abbrevName.toUpperCase();
				}
			}
			// Don't update the abbrevName.
			if ((module.abbrevName == null || module.abbrevName.length() == 0)  && abbrevName != null) {
				module.abbrevName = abbrevName;
			}
			if ((module.desc == null || module.desc.length() == 0) && desc != null) {
				module.desc = desc;
			}
			
			// A false argument never switches off a module that is already registered.
			if (debugOn) {
				module.debugOn = debugOn;
			}
			
			if (module.debugOn == true) {
				allOn = false;
			}
		}
	}
	
	public static void removeModule(String name) {
		synchronized (moduleMap) {
			moduleMap.remove(name);
			// Removing a module leaves allOn as it is, unless a remaining module is on by its own
			// flag, which clears it. Checked while still holding the lock.
			updateAllOn();
		}
	}
	
	public static void setModuleState(String name, boolean debugOn) {
		synchronized (moduleMap) {
			if (name.equals(ALL_MODULES_NAME)) {
				setAllOn(debugOn);
			}
			else {
				DebuggableModule module = (DebuggableModule) moduleMap.get(name);
				if (module != null) {
					module.debugOn = debugOn;
					if (debugOn == true) {
						allOn = false;
					}
				}
			}
		}
	}
	
	public static void toggleModuleState(String name) {
		synchronized (moduleMap) {
			if (name.equals(ALL_MODULES_NAME)) {
				// Flips only the global flag; each module's own flag is cleared by setAllOn.
				setAllOn(!allOn);
			}
			else {
				DebuggableModule module = (DebuggableModule) moduleMap.get(name);
				if (module != null) {
					module.debugOn = !module.debugOn;
					if (module.debugOn == true) {
						allOn = false;
					}
				}
			}
		}
	}
	
	/**
		Prior to excuting any debug code in a module call this debugOn(moduleName),
		where moduleName is the string/key used to add the DebugModule to the moduleMap. 
	*/
	public final static boolean debugOn(String name) {
		boolean state = false;
		// Names that were never registered report false even while allOn is set.
		DebuggableModule module = null;
		synchronized (moduleMap) {
			module = (DebuggableModule) moduleMap.get(name);
		}
		if (module != null) {
			if (allOn || module.isDebugOn()) {
				state = true;
			}
		}
		return state;
	}

	public static DebuggableModule[] getModules() {
		synchronized (moduleMap) {
			// Returns a snapshot array, but the elements are the live module objects.
			return (DebuggableModule[]) moduleMap.values().toArray(new DebuggableModule[0]);
		}
	}
}

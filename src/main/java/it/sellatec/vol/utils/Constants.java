package it.sellatec.vol.utils;

/**
 * Any log configuration keyed on the logger name must change with it.
 */
public class Constants {

	/** Name of the logger shared by the CAPI components. */
	public static final String CAPI_LOGGER_NAME = "it.sellatec.capi";
}

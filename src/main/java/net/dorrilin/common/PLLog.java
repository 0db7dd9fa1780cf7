/*
 * Wraps android.util.Log so messages are written only when the app's BuildConfig.DEBUG is true.
 * That flag is read lazily by reflection on the first call and kept for the life of the process.
 * The app package name found during that setup is also the default tag. Each level has overloads
 * taking an explicit tag, an Activity (whose class canonical name becomes the tag), or no tag (the
 * package name).
 */
package net.dorrilin.common;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;

public class PLLog {

	// ****************************************************************************
	// Fields
	// ****************************************************************************

	private static String packageName;

	/**
	 * Checked for null before every unboxing, either directly or by delegating to an overload that
	 * checks, because unboxing a null Boolean throws NullPointerException.
	 */
	private static Boolean enabled; // null indicates if _setup needs to be run

	// ****************************************************************************
	// Setup
	// ****************************************************************************

	private static void _setup() {
		// Get context package
		PLLog.packageName = PLApplication.getContext().getPackageName();

		// The package name is set before the lookup, so the error message below and the default
		// tag have a value even when the lookup fails.
		try {
			// Determine if the app is running in DEBUG mode
			Field debugField = Class.forName( PLLog.packageName + ".BuildConfig" ).getField( "DEBUG" );
			// A null target reads the field as a static field of the BuildConfig class.
			PLLog.enabled = debugField.getBoolean( null );
		}
		catch ( Exception e ) {
			// Unable to get the BuildConfig class
			Log.e( PLLog.packageName, "Unable to find BuildConfig class in package. " + "Logging disabled.", e );

			// Once false, the flag is no longer null, so setup never runs again and logging stays
			// off; the Log.e just above bypasses the flag and is always written.
			PLLog.enabled = false;
		}
	}

	// ****************************************************************************
	// Debug
	// ****************************************************************************

	public static void debug( String tag, String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.d( tag, msg );
	}

	public static void debug( Activity ctx, String msg ) {
		PLLog.debug( ctx.getClass().getCanonicalName(), msg );
	}

	public static void debug( String msg ) {
		// Setup must run here because packageName is filled only by _setup; the delegated call
		// checks again, but too late to supply the tag.
		if ( PLLog.enabled == null )
			PLLog._setup();

		PLLog.debug( PLLog.packageName, msg );
	}

	// ****************************************************************************
	// Information
	// ****************************************************************************

	public static void info( String tag, String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.i( tag, msg );
	}

	public static void info( Activity ctx, String msg ) {
		PLLog.info( ctx.getClass().getCanonicalName(), msg );
	}

	public static void info( String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		PLLog.info( PLLog.packageName, msg );
	}

	// ****************************************************************************
	// Verbose
	// ****************************************************************************

	public static void verbose( String tag, String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.v( tag, msg );
	}

	public static void verbose( Activity ctx, String msg ) {
		PLLog.verbose( ctx.getClass().getCanonicalName(), msg );
	}

	public static void verbose( String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		PLLog.verbose( PLLog.packageName, msg );
	}

	// ****************************************************************************
	// Warning
	// ****************************************************************************

	public static void warn( String tag, String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.w( tag, msg );
	}

	public static void warn( String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		PLLog.warn( PLLog.packageName, msg );
	}

	// ****************************************************************************
	// Error
	// ****************************************************************************

	public static void error( String tag, String msg, Throwable t ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.e( tag, msg, t );
	}

	public static void error( String tag, String msg ) {
		// Delegates with no throwable, so the enabled check happens there.
		PLLog.error( tag, msg, null );
	}

	public static void error( Activity ctx, String msg, Throwable t ) {
		PLLog.error( ctx.getClass().getCanonicalName(), msg, t );
	}

	public static void error( Activity ctx, String msg ) {
		PLLog.error( ctx.getClass().getCanonicalName(), msg );
	}

	public static void error( String msg, Throwable t ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		PLLog.error( PLLog.packageName, msg, t );
	}

	public static void error( String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		PLLog.error( PLLog.packageName, msg );
	}

	public static void error( Throwable t ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		// Logs an empty message with only the throwable attached.
		PLLog.error( PLLog.packageName, "", t );
	}

	// ****************************************************************************
	// Printing Stack Traces
	// ****************************************************************************

	public static void printStackTrace( Exception e ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.e( PLLog.packageName, null, e );
	}

	public static void printStackTrace( Error error ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.e( PLLog.packageName, null, error );
	}

	// ****************************************************************************
	// Generic calls
	// ****************************************************************************

	public static void log( int priority, String tag, String msg ) {
		// priority takes an android.util.Log level constant such as Log.WARN.
		if ( PLLog.enabled == null )
			PLLog._setup();

		if ( PLLog.enabled )
			Log.println( priority, tag, msg );
	}

	public static void log( int priority, String msg ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		// Checks enabled here, and the delegated call checks it again.
		if ( PLLog.enabled )
			PLLog.log( priority, PLLog.packageName, msg );
	}

	public static void log( int priority, String tag, String msg, Throwable error ) {
		if ( PLLog.enabled == null )
			PLLog._setup();

		// Writes message and stack trace as one entry separated by a newline;
		// Log.getStackTraceString returns an empty string for a null throwable.
		if ( PLLog.enabled )
			Log.println( priority, tag, msg + "\n" + Log.getStackTraceString( error ) );
	}
}

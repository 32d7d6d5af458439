// Stands in for the MIDP class javax.microedition.lcdui.Command on Android (a type only).
package javax.microedition.lcdui;

/**
 * Empty: MIDP's Command carries a label, a type and a priority.
 */
public class Command {
}

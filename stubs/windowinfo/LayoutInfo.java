// Stand-in for the UI engine's window layout info.
package windowinfo;

public final class LayoutInfo {
}

// Stand-in for the UI engine's source of window layout info.
package layout;

public interface LayoutSource {
}

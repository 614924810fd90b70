// Stand-in for the class the data-binding compiler writes (no compiler runs here): this app binds no adapters through it.
package androidx.databinding;

/** Carries binding adapters to generated bindings; the app's layouts use none. */
public interface DataBindingComponent {
}

package androidx.databinding;

/** Stand-in for AndroidX DataBindingComponent (the binding adapters' holder; this app has none). */
public interface DataBindingComponent {
}

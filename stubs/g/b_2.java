package g;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import b.v_2;

/**
 * Stand-in for AndroidX AppCompatActivity (minified) over the platform's Activity: the back
 * dispatcher (B) and the fragment manager (c0), here over the platform's own fragments.
 */
public class b_2 extends Activity {
    private final List<v_2> backCallbacks = new ArrayList<>();
    private final BackDispatcher backDispatcher = new BackDispatcher();

    /** getOnBackPressedDispatcher */
    public BackDispatcher B() {
        return backDispatcher;
    }

    /** getSupportFragmentManager */
    public Fragments c0() {
        return new Fragments(getFragmentManager());
    }

    /** The last enabled callback takes the back press; with none, the activity handles it. */
    @Override
    public void onBackPressed() {
        for (int i = backCallbacks.size() - 1; i >= 0; i--) {
            if (backCallbacks.get(i).isEnabled()) {
                backCallbacks.get(i).d();
                return;
            }
        }
        super.onBackPressed();
    }

    public final class BackDispatcher {
        /** addCallback */
        public void h(Object owner, v_2 callback) {
            // The owner is ignored, so the callback stays for the activity's whole life, while
            // AndroidX adds a callback only while its owner is started and drops it once the owner
            // is destroyed.
            backCallbacks.add(callback);
        }
    }

    public static final class Fragments {
        private final FragmentManager manager;

        Fragments(FragmentManager manager) {
            this.manager = manager;
        }

        /** beginTransaction */
        public Transaction n() {
            return new Transaction(manager.beginTransaction());
        }

        /** isStateSaved */
        public boolean H0() {
            return manager.isStateSaved();
        }
    }

    public static final class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** add */
        public Transaction m(int containerViewId, Fragment fragment) {
            transaction.add(containerViewId, fragment);
            return this;
        }

        /** remove */
        public Transaction l(Fragment fragment) {
            transaction.remove(fragment);
            return this;
        }

        /** commit */
        public int i() {
            return transaction.commit();
        }
    }
}

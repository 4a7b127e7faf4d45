/*
 * Lifecycle observer that builds a PermissionRequester.ByActivityResultLauncher from the registry
 * it is given. Callback b hands the lifecycle owner to that requester's onCreate, so the launcher
 * is set up when b fires. The other callbacks shown are empty.
 */
package kr.co.sysavan.sspermission;

import androidx.activity.result.f_2;
import androidx.lifecycle.c_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.n_2;

public final class SSPermissionActivityResultDelegate implements c_2 {
    public final PermissionRequester.ByActivityResultLauncher requester;

    public SSPermissionActivityResultDelegate(f_2 registry) {
        this.requester = new PermissionRequester.ByActivityResultLauncher(registry);
    }

    @Override
    public final void b(m_2 owner) {
        n_2.b(owner);
        requester.onCreate(owner);
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void a(m_2 owner) {
    }

    @Override
    public final void d(m_2 owner) {
    }

    @Override
    public final void e(m_2 owner) {
    }

    @Override
    public final void f(m_2 owner) {
    }
}

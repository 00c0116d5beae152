/*
 * Turns each invalidation into a call to _lambda$new$3 on the owning CircularPane$4, handing over
 * the observable that changed.
 */
package jfxtras.scene.layout;

final class CircularPane4Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$3(observable);
    }

    private CircularPane4Listener(CircularPane$4 owner){
        this.owner = owner;
    }
    private final CircularPane$4 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$4 caller$) {
        return new CircularPane4Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$4 caller$) {
        // Every call allocates a new listener, so removal from an observable must use the exact
        // object that was registered.
        return new CircularPane4Listener (caller$);
    }
}

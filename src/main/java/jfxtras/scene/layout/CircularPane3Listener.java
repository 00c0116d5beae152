/*
 * Relays invalidation events to _lambda$new$2 on the CircularPane$3 it wraps, keeping no state of
 * its own besides that owner reference.
 */
package jfxtras.scene.layout;

final class CircularPane3Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$2(observable);
    }

    private CircularPane3Listener(CircularPane$3 owner){
        this.owner = owner;
    }
    private final CircularPane$3 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$3 caller$) {
        return new CircularPane3Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$3 caller$) {
        // Creates a distinct listener per call; keep the returned instance if it must later be
        // removed from the observable.
        return new CircularPane3Listener (caller$);
    }
}

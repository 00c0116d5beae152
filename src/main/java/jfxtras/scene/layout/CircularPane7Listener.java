/*
 * Sends each invalidation notification on to _lambda$new$6 of the CircularPane$7 it holds, with
 * the observable unchanged.
 */
package jfxtras.scene.layout;

final class CircularPane7Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$6(observable);
    }

    private CircularPane7Listener(CircularPane$7 owner){
        this.owner = owner;
    }
    private final CircularPane$7 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$7 caller$) {
        return new CircularPane7Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$7 caller$) {
        // Each call produces a new listener, so callers must keep the returned reference to
        // unregister it later.
        return new CircularPane7Listener (caller$);
    }
}

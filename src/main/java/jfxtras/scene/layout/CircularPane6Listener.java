/*
 * Hands every invalidation to _lambda$new$5 on the CircularPane$6 captured at construction, adding
 * no checks or state of its own.
 */
package jfxtras.scene.layout;

final class CircularPane6Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$5(observable);
    }

    private CircularPane6Listener(CircularPane$6 owner){
        this.owner = owner;
    }
    private final CircularPane$6 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$6 caller$) {
        return new CircularPane6Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$6 caller$) {
        // Builds a separate listener on each call; removing it from an observable requires the
        // same reference that was added.
        return new CircularPane6Listener (caller$);
    }
}

/*
 * Delegates each invalidation callback to _lambda$new$4 on its CircularPane$5 owner, with the
 * observable passed through as it arrived.
 */
package jfxtras.scene.layout;

final class CircularPane5Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$4(observable);
    }

    private CircularPane5Listener(CircularPane$5 owner){
        this.owner = owner;
    }
    private final CircularPane$5 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$5 caller$) {
        return new CircularPane5Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$5 caller$) {
        // A new instance is returned on each call, so repeated calls for one owner never share a
        // listener object.
        return new CircularPane5Listener (caller$);
    }
}

/*
 * Passes every invalidation it receives to _lambda$new$1 on its CircularPane$2 owner, which is
 * fixed at construction and never replaced.
 */
package jfxtras.scene.layout;

final class CircularPane2Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$1(observable);
    }

    private CircularPane2Listener(CircularPane$2 owner){
        this.owner = owner;
    }
    private final CircularPane$2 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$2 caller$) {
        return new CircularPane2Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$2 caller$) {
        // A fresh object comes back on each call, so two calls for one owner yield listeners that
        // are not equal.
        return new CircularPane2Listener (caller$);
    }
}

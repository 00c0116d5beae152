/*
 * Forwards each invalidation notification to _lambda$new$0 on the CircularPane$1 that created it,
 * passing the observable on unchanged.
 */
package jfxtras.scene.layout;

final class CircularPane1Listener implements javafx.beans.InvalidationListener {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void invalidated(javafx.beans.Observable observable) {
        owner._lambda$new$0(observable);
    }

    private CircularPane1Listener(CircularPane$1 owner){
        this.owner = owner;
    }
    private final CircularPane$1 owner;
    private static javafx.beans.InvalidationListener wrap(CircularPane$1 caller$) {
        return new CircularPane1Listener (caller$);
    }
    public static javafx.beans.InvalidationListener lambdaFactory$(CircularPane$1 caller$) {
        // Each call builds a new listener, so removing one later needs the very instance that was
        // added.
        return new CircularPane1Listener (caller$);
    }
}

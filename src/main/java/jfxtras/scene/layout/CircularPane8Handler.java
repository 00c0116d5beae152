/*
 * Forwards each event to _lambda$new$7 on its CircularPane$8 owner after casting it to
 * ActionEvent.
 */
package jfxtras.scene.layout;

final class CircularPane8Handler implements javafx.event.EventHandler {
    @Override
    @java.lang.invoke.LambdaForm$Hidden
    public void handle(javafx.event.Event event) {
        // Since the handler is raw, registering it for an event that is not an ActionEvent makes
        // this cast throw ClassCastException.
        owner._lambda$new$7((javafx.event.ActionEvent)event);
    }

    private CircularPane8Handler(CircularPane$8 owner){
        this.owner = owner;
    }
    private final CircularPane$8 owner;
    private static javafx.event.EventHandler wrap(CircularPane$8 caller$) {
        return new CircularPane8Handler (caller$);
    }
    public static javafx.event.EventHandler lambdaFactory$(CircularPane$8 caller$) {
        return new CircularPane8Handler (caller$);
    }
}

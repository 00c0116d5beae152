/*
 * Base for tree-table cell value factories: each subclass turns a row's CellDataFeatures into the
 * ObservableValue a TreeTableColumn shows.
 */
package coza.opencollab.synthesis.desktop.javafx;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeTableColumn;
import javafx.util.Callback;

public abstract class TreeCellValueFactory<S, T> implements Callback<TreeTableColumn.CellDataFeatures<S, T>, ObservableValue<T>> {
    @Override
    public abstract ObservableValue<T> call(TreeTableColumn.CellDataFeatures<S, T> sCellDataFeatures);
}

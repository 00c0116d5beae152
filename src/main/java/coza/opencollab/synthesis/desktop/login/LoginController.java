/*
 * Drives the login screen. init fills the depot chooser from the repository and sets up the
 * password icon and TAB handling. processLogin sends the entered credentials through
 * UserProfileRepository, caches the returned profile and fires LoginComplete from the root node.
 * Login failures become an error dialog, while a SynthDesktopRuntimeException undoes any
 * registration before it propagates. Fields marked @FXML come from the layout and the repositories
 * come through @Inject, so init and the handlers need both to have happened first.
 */
package coza.opencollab.synthesis.desktop.login;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.SynthDesktopRuntimeException;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.login.domain.LoginException;
import coza.opencollab.synthesis.desktop.login.repository.UserProfileRepository;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialogs;
import org.springframework.web.client.ResourceAccessException;

public class LoginController implements Initializable {
	
	protected final Logger LOG = Logger.getLogger(getClass());
	private static final String viewPassword = "images/view_password.png";
	
	@FXML
	private Parent root;
	
	@FXML
	private ComboBox<Depot> cmbDepot;
	
	@FXML
	private Label lblDepot;
	
	@FXML
	private TextField userId;
	
	@FXML
	private PasswordField password;
	
	@FXML
	private TextField passwordText;

	@FXML
	private ImageView viewPasswordImageView;

	/**
	 * Tracks whether the plain-text password field is showing; it starts false, so the masked
	 * field is shown first.
	 */
	private boolean checked = false;

	@FXML
	private ImageView imgLogo;

	@FXML
	private Button login;
	
	@Inject
	private UserProfileRepository userProfileRepository;
	
	@Inject
	private DepotRepository depotRepository;
	
	@Inject
	private AppCache appCache;
	
	void init() {

		Callback<ListView<Depot>, ListCell<Depot>> cellFactory = 
                new Callback<ListView<Depot>, ListCell<Depot>>() {

	         @Override 
	         public ListCell<Depot> call(ListView<Depot> l){
	             return new DepotCell();
	         }
		};
		cmbDepot.setCellFactory(cellFactory);
        // The button cell shows the current selection; giving it a DepotCell makes it render the
        // depot name the same way the list rows do.
        cmbDepot.setButtonCell(cellFactory.call(null));

        Collection<Depot> depots = depotRepository.getDepotsWithoutUsers();

        cmbDepot.getItems().addAll(depots);
		cmbDepot.getSelectionModel().selectFirst();
		// With zero or one depot there is nothing to choose, so the chooser and its label are
		// hidden; selectFirst above has already picked the only depot, if there is one.
		if (depots.size() < 2) {
			cmbDepot.setVisible(false);
			lblDepot.setVisible(false);
		}
		
        viewPasswordImageView.setImage(new Image(viewPassword));
        Tooltip.install(viewPasswordImageView, new Tooltip("Click To View Password"));

        // TAB moves focus to whichever password field is currently shown
        userId.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.TAB) {
					// Consuming the key stops the default focus traversal from also moving focus.
					event.consume();
					if (password.isVisible()) {
						password.requestFocus();
					} else {
						passwordText.requestFocus ();
					}
				}
			}
		});
        // From either password field, TAB goes straight to the login button.
        password.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.TAB) {
					event.consume();
					login.requestFocus();
				}
			}
		});  
        passwordText.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.TAB) {
					event.consume();
					login.requestFocus();
				}
			}
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		imgLogo.setImage(new Image("images/AppLogo.png"));
	}

	public Parent getRoot() {
		return root;
	}

	/**
	 * Fetches the depot list again rather than reusing the earlier one, then clears the entered
	 * user id and password for the next login.
	 */
	public void reset() {
        Collection<Depot> depots = depotRepository.getDepotsWithoutUsers();
        cmbDepot.getItems().clear();
        cmbDepot.getItems().addAll(depots);
    	cmbDepot.getSelectionModel().selectFirst();
		userId.clear();
		password.clear();
	}	

	public void processLogin(ActionEvent event) {
		// Stays null until registerProfile returns, which lets the SynthDesktopRuntimeException
		// handler tell whether anything was registered and has to be undone.
		UserProfile userProfile = null;
		
		try {
			Depot selected = cmbDepot.getSelectionModel().getSelectedItem();
			// Throws LoginException when the server rejects the credentials or the local profile
			// file can't be written; both reach the user as a dialog.
			userProfile = userProfileRepository.registerProfile 
				(userId.getText(), password.getText(), selected);
			appCache.users().registerProfile(userProfile);
			root.fireEvent(new LoginComplete());
		} catch (SynthDesktopRuntimeException sr) {
			// A failure after registration, in the cache or in a LoginComplete handler, removes
			// the profile from the file and the cache before rethrowing.
			if (userProfile != null) {
				userProfileRepository.deregisterProfile(userProfile);
				appCache.users().removeProfile(userProfile);
			}
			throw sr;
		} catch (LoginException re) {
			showLoginError(re.getMessage());
		} catch (ResourceAccessException raEx) {
			LOG.error(raEx);
			showLoginError("Could not connect to the server");
		}
	}

	/**
	 * Shows a lightweight error dialog owned by the login root.
	 */
	private void showLoginError(String message) {
		Dialogs.create()
        .owner(root)
        .title("Error with login")
        .masthead(null)
        .message(message)
        .lightweight()
        .showError();
	}
	
	public void togglePassword() {
		checked = !checked;
		// Setting managed along with visible keeps the hidden field from taking layout space, so
		// the two password fields share one slot.
		passwordText.visibleProperty().set(checked);
		passwordText.managedProperty().set(checked);
		
		password.managedProperty().set(!checked);
		password.visibleProperty().set(!checked);
		
		//Bidirectionally bind contents of password and passwordText
		passwordText.textProperty().bindBidirectional(password.textProperty());
	}
	  
    /**
     * Renders a depot by its name, with its id as the tooltip; the tooltip is created once per
     * cell and reused as cells are recycled, and empty cells get blank text.
     */
    class DepotCell extends ComboBoxListCell<Depot> {
        public void updateItem(Depot item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                setText(item.getName());
                if (getTooltip() == null) {
                    setTooltip(new Tooltip());
                }
                getTooltip().setText(item.getId());
            } else {
                setText("");
            }
        }
    }
}

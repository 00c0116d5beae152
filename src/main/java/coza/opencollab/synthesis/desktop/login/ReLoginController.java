/*
 * Drives the re-login screen for a user whose profile is already known. setupReLogin looks up that
 * user's depot, fills and locks the depot and user id fields, and keeps the depot for later.
 * processLogin then registers the profile against that stored depot with the typed password,
 * caches it and fires LoginComplete, so setupReLogin must be called first. Rejections and
 * unreachable servers are shown in an error dialog, and togglePassword swaps a masked field and a
 * plain one that share the same text.
 */
package coza.opencollab.synthesis.desktop.login;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.SynthDesktopRuntimeException;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.login.domain.LoginException;
import coza.opencollab.synthesis.desktop.login.repository.UserProfileRepository;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialogs;
import org.springframework.web.client.ResourceAccessException;

public class ReLoginController {

	protected final Logger LOG = Logger.getLogger(getClass());
	private static final String viewPassword = "images/view_password.png";

	@FXML
	private AnchorPane root;

	@FXML
	private TextField depotField;

	@FXML
	private TextField userId;

	@FXML
	private PasswordField password;

	@FXML
	private TextField rePasswordText;

	@FXML
	private ImageView viewPasswordImageView;

	private boolean checked = false;

	/**
	 * Set by setupReLogin from the user's depot id; processLogin logs in against it.
	 */
	private Depot depot;

	@Inject
	private UserProfileRepository userProfileRepository;

	@Inject
	private DepotRepository depotRepository;

	@Inject
	private AppCache appCache;

	public Parent getRoot() {
		return root;
	}

	public void setupReLogin(UserProfile user) {
		depot = depotRepository.getDepot(user.getDepot());
		depotField.setText(depot.getName());
		depotField.setEditable(false);
		// The depot's base URL appears as the tooltip of the locked depot field.
		depotField.setTooltip(new Tooltip(depot.getBaseUrl()));
		userId.setText(user.getUsername());
		userId.setEditable(false);
		viewPasswordImageView.setImage(new Image(viewPassword));
        Tooltip.install(viewPasswordImageView, new Tooltip("Click To View Password"));
    }

	public void processLogin(ActionEvent event) {
		try {
			UserProfile userProfile = userProfileRepository.registerProfile(userId.getText(), password.getText(), depot);
			appCache.users().registerProfile(userProfile);
			root.fireEvent(new LoginComplete());
		} catch (SynthDesktopRuntimeException sr) {
			// Propagated unchanged, with no profile removal here.
			throw sr;
		} catch (LoginException re) {
			showLoginError(re.getMessage());
		} catch (ResourceAccessException raEx) {
			// Connection failures are logged in full and shown to the user as a generic message.
			LOG.error(raEx);
			showLoginError("Could not connect to the server");
		}
	}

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
		rePasswordText.visibleProperty().set(checked);
		// managed follows visible, so only the shown field takes layout space; both fields show
		// the same password through the binding below.
		rePasswordText.managedProperty().set(checked);

		password.managedProperty().set(!checked);
		password.visibleProperty().set(!checked);

		//Bidirectionally bind contents of password and rePasswordText
		rePasswordText.textProperty().bindBidirectional(password.textProperty());
	}
}

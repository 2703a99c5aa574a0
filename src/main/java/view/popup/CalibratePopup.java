/*
 * Builds a calibration window for a motion machine, with X/Y and Z jog buttons, a spindle retract
 * button, and two columns (top and bottom) of three stored setpoints that can be visited or
 * overwritten. Every button that moves the machine builds a list of commands, hands it to one
 * shared PrometheusControlService and starts it through startPrometheusControlService. That method
 * disables the move controls until the service's success or failure handler re-enables them and
 * resets the service. The popup keeps its own count of the X/Y position in pulses in currentX and
 * currentY: go-to buttons set it, jog buttons add to or subtract from it, and store buttons
 * persist it through Constants and show it in the setpoint labels. Z moves are sent but not
 * counted.
 */
package view.popup;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.EnergizeCoils;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.RetractZ;
import com.zippyRobotics.zippyTalk.commands.Unit;

import java.util.ArrayList;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import model.machineControl.Constants;
import model.machineControl.PrometheusControlService;

import view.Clearable;

/**
 * Everything is wired in the constructor; callers only take the finished window through getPopup.
 */
public class CalibratePopup {
	/**
	 * Window that holds the whole layout; it is created hidden and hidden again by the Close
	 * button.
	 */
	Popup popup;
	
	/**
	 * X/Y position as counted by this popup in pulses. It starts at 0 and is never read back from
	 * the machine, and the store buttons save exactly these values.
	 */
	SimpleIntegerProperty currentX;
	SimpleIntegerProperty currentY;
	
	/**
	 * Scratch strings that the store handlers fill from currentX/currentY before copying them into
	 * the setpoint labels.
	 */
	String currentXText;
	String currentYText;
	
	/**
	 * These labels are bound to currentX/currentY in the constructor, so their text follows the
	 * properties. Change the properties, not the labels, because a bound text property rejects a
	 * direct set.
	 */
	Label currentXLabel = new Label(currentXText);
	Label currentYLabel = new Label(currentYText);
	
	/**
	 * Single service that runs every command list. A javafx Service can only be started from the
	 * READY state, which is why the handlers below reset it and the controls stay disabled while
	 * it runs.
	 */
	PrometheusControlService prometheusControlService;
	
	/**
	 * Holds both setpoint columns and both jog pads, so disabling it blocks every move button at
	 * once. retractZB sits outside it and is disabled separately.
	 */
	private HBox mainHBox;
	private Button retractZB;
	
	public CalibratePopup() {
		currentX = new SimpleIntegerProperty(0);
		currentY = new SimpleIntegerProperty(0);
		
		// asString turns the integer property into text and keeps it in step, so a jog that sets
		// currentY to 80 shows "80" with no further code.
		currentXLabel.textProperty().bind(currentX.asString());
		currentYLabel.textProperty().bind(currentY.asString());
		
		prometheusControlService = new PrometheusControlService(null);		
		
		EventHandler<KeyEvent> numericKeyPressHandler = new EventHandler<KeyEvent>() {
			
			@Override
			public void handle(KeyEvent event) {
				
				
				try {
			        TextField tf = (TextField)event.getTarget();
			        // See if what you typed plus what's currently in the TF parses to a Double 
			        Double.valueOf(tf.getText().concat(event.getCharacter()));
			        if ( event.getCharacter().toLowerCase().equals("d") || event.getCharacter().toLowerCase().equals("f") || event.getCharacter().toLowerCase().equals(" ") ) {
			        	event.consume();
			        }
			    } catch (Exception e) {
			        event.consume();
			    } 
			}
		};
		
		// Runs after a command list completes: it re-enables the controls and resets the service
		// to READY so the next button press can call start again. Without the reset, a second
		// start would throw.
		prometheusControlService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				mainHBox.setDisable(false);
				retractZB.setDisable(false);
				prometheusControlService.reset();
			}
			
		});
		// Failure uses the same handler, so the controls come back and the service is reset even
		// when the job fails.
		prometheusControlService.setOnFailed(prometheusControlService.getOnSucceeded());
		    
		currentXText = "?";
		currentYText = "?";
		
		
		popup = Popup.create();
		popup.hide();	
		popup.getStylesheets().add("view/popup.css");
		
		Label titleL = new Label("Calibration and Settings");
		titleL.getStyleClass().add("title-label");
		
		VBox calibrateVbox = new VBox(10);
		calibrateVbox.setPadding(new Insets(15));
		
		// Top row shows the live X/Y count followed by the retract button; BASELINE_LEFT lines up
		// the text of the labels and the button.
		HBox currentPosH = new HBox(10);		
		currentPosH.setAlignment(Pos.BASELINE_LEFT);
		currentPosH.getChildren().add(new Label("Current x: "));
		currentXLabel.setStyle("-fx-text-fill: #00ff00");
		currentPosH.getChildren().add(currentXLabel);
		currentPosH.getChildren().add(new Label(" y: "));
		currentYLabel.setStyle("-fx-text-fill: #00ff00");
		currentPosH.getChildren().add(currentYLabel);
		
		retractZB = new Button("Retract Spindle");		
		currentPosH.getChildren().add(new Separator(Orientation.VERTICAL));
		currentPosH.getChildren().add(retractZB);
		
		HBox leftSideHB = new HBox(10);
		leftSideHB.setPadding(new Insets(15));
		HBox rightSideHB = new HBox(10);
		rightSideHB.setPadding(new Insets(15));
		
		// The left half holds the TOP and BOTTOM setpoint columns; the right half holds the Z pad,
		// then the X/Y pad.
		mainHBox = new HBox(10, leftSideHB, rightSideHB);
		
		
		VBox topBox = new VBox(10);
		topBox.setPadding(new Insets(15));
		VBox botBox = new VBox(10);
		botBox.setPadding(new Insets(15));
		
		VBox jogBox = new VBox(15);
		VBox zJogBox = new VBox(15);
		jogBox.setAlignment(Pos.CENTER);
		zJogBox.setAlignment(Pos.CENTER);
		
		
		Label jogL = new Label("MOVE TOOL X/Y");
		Label zJogL = new Label("MOVE TOOL Z");
		
		jogBox.getChildren().add(jogL);
		zJogBox.getChildren().add(zJogL);
		
		leftSideHB.getChildren().addAll(topBox, botBox);
		
		rightSideHB.getChildren().addAll(zJogBox, jogBox);
		
		
		topBox.setStyle("-fx-border-color: white");
		botBox.setStyle("-fx-border-color: white");
		jogBox.setStyle("-fx-border-color: white");
		zJogBox.setStyle("-fx-border-color: white");
		
		// The arrow count marks the step size: one arrow for a step of 1, two for 10 and three for
		// 100, as paired in the handlers below.
		Image oneArrowImg = new Image("/resources/one_arrow.png");
		Image twoArrowImg = new Image("/resources/two_arrow.png");
		Image threeArrowImg = new Image("/resources/three_arrow.png");
		
		// Unrotated images point up; 270 degrees turns them left, 90 right and 180 down. The Z pad
		// reuses the up and down forms.
		ImageView oneArrowUpImgV = new ImageView(oneArrowImg);
		ImageView twoArrowUpImgV = new ImageView(twoArrowImg);
		ImageView threeArrowUpImgV = new ImageView(threeArrowImg);
		
		ImageView oneArrowLeftImgV = new ImageView(oneArrowImg);
		ImageView twoArrowLeftImgV = new ImageView(twoArrowImg);
		ImageView threeArrowLeftImgV = new ImageView(threeArrowImg);
		
		oneArrowLeftImgV.setRotate(270);
		twoArrowLeftImgV.setRotate(270);
		threeArrowLeftImgV.setRotate(270);
		
		ImageView oneArrowRightImgV = new ImageView(oneArrowImg);
		ImageView twoArrowRightImgV = new ImageView(twoArrowImg);
		ImageView threeArrowRightImgV = new ImageView(threeArrowImg);
		
		oneArrowRightImgV.setRotate(90);
		twoArrowRightImgV.setRotate(90);
		threeArrowRightImgV.setRotate(90);
		
		ImageView oneArrowDownImgV = new ImageView(oneArrowImg);
		ImageView twoArrowDownImgV = new ImageView(twoArrowImg);
		ImageView threeArrowDownImgV = new ImageView(threeArrowImg);
		
		oneArrowDownImgV.setRotate(180);
		twoArrowDownImgV.setRotate(180);
		threeArrowDownImgV.setRotate(180);
		
		ImageView oneArrowUpZImgV = new ImageView(oneArrowImg);
		ImageView twoArrowUpZImgV = new ImageView(twoArrowImg);
		ImageView threeArrowUpZImgV = new ImageView(threeArrowImg);
		ImageView oneArrowDownZImgV = new ImageView(oneArrowImg);
		ImageView twoArrowDownZImgV = new ImageView(twoArrowImg);
		ImageView threeArrowDownZImgV = new ImageView(threeArrowImg);
		oneArrowDownZImgV.setRotate(180);
		twoArrowDownZImgV.setRotate(180);
		threeArrowDownZImgV.setRotate(180);
		
		Button up1B = new Button();
		up1B.setGraphic(oneArrowUpImgV);
		
		Button up10B = new Button();
		up10B.setGraphic(twoArrowUpImgV);
		
		Button up100B = new Button();
		up100B.setGraphic(threeArrowUpImgV);
		
		Button left1B = new Button();
		left1B.setGraphic(oneArrowLeftImgV);
		
		Button left10B = new Button();
		left10B.setGraphic(twoArrowLeftImgV);
		
		Button left100B = new Button();
		left100B.setGraphic(threeArrowLeftImgV);
		
		Button right1B = new Button();
		right1B.setGraphic(oneArrowRightImgV);
		
		Button right10B = new Button();
		right10B.setGraphic(twoArrowRightImgV);
		
		Button right100B = new Button();
		right100B.setGraphic(threeArrowRightImgV);
		
		Button down1B = new Button();
		down1B.setGraphic(oneArrowDownImgV);
		
		Button down10B = new Button();
		down10B.setGraphic(twoArrowDownImgV);
		
		Button down100B = new Button();
		down100B.setGraphic(threeArrowDownImgV);
		
		Button upZ1B = new Button();
		upZ1B.setGraphic(oneArrowUpZImgV);
		
		Button upZ10B = new Button();
		upZ10B.setGraphic(twoArrowUpZImgV);
		
		Button upZ100B = new Button();
		upZ100B.setGraphic(threeArrowUpZImgV);
		
		Button downZ1B = new Button();
		downZ1B.setGraphic(oneArrowDownZImgV);
		
		Button downZ10B = new Button();
		downZ10B.setGraphic(twoArrowDownZImgV);
		
		Button downZ100B = new Button();
		downZ100B.setGraphic(threeArrowDownZImgV);
		
		// Left and right buttons share one row ordered by size with the largest step outermost:
		// left100, left10, left1, right1, right10, right100.
		HBox leftRightHBox = new HBox(10, left100B, left10B, left1B, right1B, right10B, right100B);
		
		// Caps every arrow button at 40 pixels wide.
		int maxButtonWidth = 40;
		
		up1B.setMaxWidth(maxButtonWidth);
		up10B.setMaxWidth(maxButtonWidth);
		up100B.setMaxWidth(maxButtonWidth);
		left1B.setMaxWidth(maxButtonWidth);
		left10B.setMaxWidth(maxButtonWidth);
		left100B.setMaxWidth(maxButtonWidth);
		right1B.setMaxWidth(maxButtonWidth);
		right10B.setMaxWidth(maxButtonWidth);
		right100B.setMaxWidth(maxButtonWidth);
		down1B.setMaxWidth(maxButtonWidth);
		down10B.setMaxWidth(maxButtonWidth);
		down100B.setMaxWidth(maxButtonWidth);
		upZ1B.setMaxWidth(maxButtonWidth);
		upZ10B.setMaxWidth(maxButtonWidth);
		upZ100B.setMaxWidth(maxButtonWidth);
		downZ1B.setMaxWidth(maxButtonWidth);
		downZ10B.setMaxWidth(maxButtonWidth);
		downZ100B.setMaxWidth(maxButtonWidth);
		
		
		// Up buttons are stacked largest first above the left/right row, and down buttons smallest
		// first below it, so distance from the centre grows with the step.
		jogBox.getChildren().addAll(up100B, up10B, up1B, leftRightHBox, down1B, down10B, down100B);
		
		// A 30-pixel spacer separates the Z up and down stacks, where the X/Y pad has its
		// left/right row.
		Region vSpace = new Region();
		vSpace.setPrefHeight(30);
		zJogBox.getChildren().addAll(upZ100B, upZ10B, upZ1B, vSpace, downZ1B, downZ10B, downZ100B);
		
		
		
		
		Label topL = new Label("TOP");
		Label botL = new Label("BOTTOM");
		
		Button goTo1TopB = new Button("Go To Point 1 Setpt.");
		Button storePt1TopB= new Button("Store current location as Point 1");
		
		Button goTo2TopB = new Button("Go To Point 2 Setpt.");
		Button storePt2TopB= new Button("Store current location as Point 2");
		
		Button goTo3TopB = new Button("Go To Point 3 Setpt.");
		Button storePt3TopB= new Button("Store current location as Point 3");
		
		Button goTo1BotB = new Button("Go To Point 1 Setpt.");
		Button storePt1BotB= new Button("Store current location as Point 1");
		
		Button goTo2BotB = new Button("Go To Point 2 Setpt.");
		Button storePt2BotB= new Button("Store current location as Point 2");
		
		Button goTo3BotB = new Button("Go To Point 3 Setpt.");
		Button storePt3BotB= new Button("Store current location as Point 3");
		
		HBox pt1SetptTopRow = new HBox(10);
		HBox pt2SetptTopRow = new HBox(10);
		HBox pt3SetptTopRow = new HBox(10);
		
		HBox pt1SetptBotRow = new HBox(10);
		HBox pt2SetptBotRow = new HBox(10);
		HBox pt3SetptBotRow = new HBox(10);
		
		Label p1XTopL = new Label("point 1 setpoint x:");
		Label p1YTopL = new Label("y:");
		// Setpoint labels start from the values Constants returns for each point. After that, the
		// labels themselves are what the go-to handlers parse, and the store handlers overwrite
		// them.
		Label p1XValTopL = new Label(Integer.toString(Constants.getPoint1XTopInt()));
		Label p1YValTopL = new Label(Integer.toString(Constants.getPoint1YTopInt()));
		
		Label p2XTopL = new Label("point 2 setpoint x:");
		Label p2YTopL = new Label("y:");
		Label p2XValTopL = new Label(Integer.toString(Constants.getPoint2XTopInt()));
		Label p2YValTopL = new Label(Integer.toString(Constants.getPoint2YTopInt()));
		
		Label p3XTopL = new Label("point 3 setpoint x:");
		Label p3YTopL = new Label("y:");
		Label p3XValTopL = new Label(Integer.toString(Constants.getPoint3XTopInt()));
		Label p3YValTopL = new Label(Integer.toString(Constants.getPoint3YTopInt()));
		
		
		Label p1XValBotL = new Label(Integer.toString(Constants.getPoint1XBotInt()));
		Label p1YValBotL = new Label(Integer.toString(Constants.getPoint1YBotInt()));
		
		Label p2XValBotL = new Label(Integer.toString(Constants.getPoint2XBotInt()));
		Label p2YValBotL = new Label(Integer.toString(Constants.getPoint2YBotInt()));
		
		Label p3XValBotL = new Label(Integer.toString(Constants.getPoint3XBotInt()));
		Label p3YValBotL = new Label(Integer.toString(Constants.getPoint3YBotInt()));
		
		
		
		pt1SetptTopRow.getChildren().addAll(p1XTopL, p1XValTopL, p1YTopL, p1YValTopL);
		pt2SetptTopRow.getChildren().addAll(p2XTopL, p2XValTopL, p2YTopL, p2YValTopL);
		pt3SetptTopRow.getChildren().addAll(p3XTopL, p3XValTopL, p3YTopL, p3YValTopL);
		pt1SetptBotRow.getChildren().addAll(new Label("point 1 setpoint x:"), p1XValBotL, new Label("y:"), p1YValBotL);
		pt2SetptBotRow.getChildren().addAll(new Label("point 2 setpoint x:"), p2XValBotL, new Label("y:"), p2YValBotL);
		pt3SetptBotRow.getChildren().addAll(new Label("point 3 setpoint x:"), p3XValBotL, new Label("y:"), p3YValBotL);
		
		
		// Retract sends RetractZ, then EnergizeCoils(false), the same closing command that ends
		// every job built in this class. It does not change currentX/currentY.
		retractZB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add(new RetractZ());
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
			}
		});
		
		
		// Go-to homes X/Y twice (the second HomeXY with 800), then issues one Line in pulses to
		// the setpoint read from the labels, with 0.0 in the Z slot. The code then sets the
		// counted position to the setpoint itself. For example, a setpoint of x 1200, y 300 leaves
		// currentX at 1200 and currentY at 300.
		goTo1TopB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add( new HomeXY());			
				zippyTalk.add( new HomeXY(800));			
				// Integer.valueOf parses the label text, which always holds an int written by
				// Integer.toString or String.valueOf, so the move goes to exactly the value shown.
				zippyTalk.add( new Line(Unit.PULSES, Integer.valueOf(p1XValTopL.getText()), Integer.valueOf(p1YValTopL.getText()), 0.0, 12000.0 ));
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
				
				// The count is updated right after start returns, while the job is still running,
				// not in the success handler.
				currentX.set(Integer.valueOf(p1XValTopL.getText()));
				currentY.set(Integer.valueOf(p1YValTopL.getText()));
			}
		});
		
		// Same sequence as point 1, using the point 2 top labels.
		goTo2TopB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add( new HomeXY());			
				zippyTalk.add( new HomeXY(800));			
				zippyTalk.add( new Line(Unit.PULSES, Integer.valueOf(p2XValTopL.getText()), Integer.valueOf(p2YValTopL.getText()), 0.0, 12000.0 ));
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
				
				currentX.set(Integer.valueOf(p2XValTopL.getText()));
				currentY.set(Integer.valueOf(p2YValTopL.getText()));
			}
		});
		
		// Same sequence again, using the point 3 top labels.
		goTo3TopB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add( new HomeXY());			
				zippyTalk.add( new HomeXY(800));			
				zippyTalk.add( new Line(Unit.PULSES, Integer.valueOf(p3XValTopL.getText()), Integer.valueOf(p3YValTopL.getText()), 0.0, 12000.0 ));
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
				
				currentX.set(Integer.valueOf(p3XValTopL.getText()));
				currentY.set(Integer.valueOf(p3YValTopL.getText()));
			}
		});
		
		// The three bottom go-to handlers repeat the top sequence, using the bottom labels.
		goTo1BotB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add( new HomeXY());			
				zippyTalk.add( new HomeXY(800));			
				zippyTalk.add( new Line(Unit.PULSES, Integer.valueOf(p1XValBotL.getText()), Integer.valueOf(p1YValBotL.getText()), 0.0, 12000.0 ));
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
				
				currentX.set(Integer.valueOf(p1XValBotL.getText()));
				currentY.set(Integer.valueOf(p1YValBotL.getText()));
			}
		});
		
		goTo2BotB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add( new HomeXY());			
				zippyTalk.add( new HomeXY(800));			
				zippyTalk.add( new Line(Unit.PULSES, Integer.valueOf(p2XValBotL.getText()), Integer.valueOf(p2YValBotL.getText()), 0.0, 12000.0 ));
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
				
				currentX.set(Integer.valueOf(p2XValBotL.getText()));
				currentY.set(Integer.valueOf(p2YValBotL.getText()));
			}
		});
		
		goTo3BotB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				ArrayList<Command> zippyTalk = new ArrayList<>();			
				zippyTalk.add( new HomeXY());			
				zippyTalk.add( new HomeXY(800));			
				zippyTalk.add( new Line(Unit.PULSES, Integer.valueOf(p3XValBotL.getText()), Integer.valueOf(p3YValBotL.getText()), 0.0, 12000.0 ));
				zippyTalk.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(zippyTalk);
				startPrometheusControlService();
				
				currentX.set(Integer.valueOf(p3XValBotL.getText()));
				currentY.set(Integer.valueOf(p3YValBotL.getText()));
			}
		});
		
		
		// Store writes the counted position to preferences through Constants for this point, then
		// shows it in the point's labels so that a later go-to uses it at once. Nothing is sent to
		// the machine.
		storePt1TopB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				// The saved values come from currentX/currentY, which reflect the go-to and jog
				// presses made since the popup was built, not a reading from the machine.
				Constants.saveCalibrationPoint1TopPrefs(currentX.get(), currentY.get());
				
				currentXText = String.valueOf(currentX.get());
				currentYText = String.valueOf(currentY.get());
				
				p1XValTopL.setText(currentXText);
				p1YValTopL.setText(currentYText);
			}
		});		
		
		storePt2TopB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				Constants.saveCalibrationPoint2TopPrefs(currentX.get(), currentY.get());
				
				currentXText = String.valueOf(currentX.get());
				currentYText = String.valueOf(currentY.get());
				
				p2XValTopL.setText(currentXText);
				p2YValTopL.setText(currentYText);
			}
		});		
		
		storePt3TopB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				Constants.saveCalibrationPoint3TopPrefs(currentX.get(), currentY.get());
				
				currentXText = String.valueOf(currentX.get());
				currentYText = String.valueOf(currentY.get());
				
				p3XValTopL.setText(currentXText);
				p3YValTopL.setText(currentYText);
			}
		});		
		
		
		// The bottom store handlers mirror the top ones, using the Bot preference setters and the
		// bottom labels.
		storePt1BotB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				Constants.saveCalibrationPoint1BotPrefs(currentX.get(), currentY.get());
				
				currentXText = String.valueOf(currentX.get());
				currentYText = String.valueOf(currentY.get());
				
				p1XValBotL.setText(currentXText);
				p1YValBotL.setText(currentYText);
			}
		});		
		
		storePt2BotB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				Constants.saveCalibrationPoint2BotPrefs(currentX.get(), currentY.get());
				
				currentXText = String.valueOf(currentX.get());
				currentYText = String.valueOf(currentY.get());
				
				p2XValBotL.setText(currentXText);
				p2YValBotL.setText(currentYText);
			}
		});		
		
		storePt3BotB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				Constants.saveCalibrationPoint3BotPrefs(currentX.get(), currentY.get());
				
				currentXText = String.valueOf(currentX.get());
				currentYText = String.valueOf(currentY.get());
				
				p3XValBotL.setText(currentXText);
				p3YValBotL.setText(currentYText);
			}
		});
		
		
		
		// factor scales every jog: a step of n moves n*factor*4 pulses, so the 1, 10 and 100
		// buttons move 8, 80 and 800 pulses. The Z handlers use it too.
		int factor = 2;
		
		// Up jog sends a relative Line of +8 pulses in Y, then turns the coils off. The count
		// rises by the same 8, so it stays in step with the pulses sent.
		up1B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				// Arguments follow the order unit, x, y, then 0.0 where the Z handlers put their
				// step, then the value shared by all X/Y moves here.
				cmds.add(new Line(Unit.PULSES, 0, 1*factor*4, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentY.set(currentY.get() + 1*factor*4);
			}
		});
		
		up10B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 10*factor*4, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				
				currentY.set(currentY.get() + 10*factor*4);
			}
		});
		
		up100B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 100*factor*4, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentY.set(currentY.get() + 100*factor*4);
			}
		});
		
		// Down jogs use negative steps: currentY + -8 lowers the count. Nothing clamps the count,
		// so it can go below zero.
		down1B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, -1*factor*4, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentY.set(currentY.get() + -1*factor*4);
			}
		});
		
		down10B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, -10*factor*4, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentY.set(currentY.get() + -10*factor*4);
			}
		});
		
		down100B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, -100*factor*4, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentY.set(currentY.get() + -100*factor*4);
			}
		});
		
		
		// Left and right do the same on X: left subtracts and right adds. For example, left10B
		// moves -80 pulses and takes 80 off currentX.
		left1B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, -1*factor*4, 0, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentX.set(currentX.get() + -1*factor*4);
			}
		});
		
		left10B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, -10*factor*4, 0, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentX.set(currentX.get() + -10*factor*4);
			}
		});
		
		left100B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, -100*factor*4, 0, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentX.set(currentX.get() + -100*factor*4);
			}
		});
		
		right1B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 1*factor*4, 0, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentX.set(currentX.get() + 1*factor*4);
			}
		});
		
		right10B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 10*factor*4, 0, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentX.set(currentX.get() + 10*factor*4);
			}
		});
		
		right100B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 100*factor*4, 0, 0.0, 12000.0));
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
				
				currentX.set(currentX.get() + 100*factor*4);
			}
		});
		
		
		// zFactor multiplies Z steps a further 3 times, so 1, 10 and 100 give 3*2*4 = 24, 240 and
		// 2400 pulses. The step goes in the fourth argument, with 2400.0 in place of 12000.0.
		int zFactor = 3;
		
		// Z jogs send a Line with no X/Y part and leave currentX/currentY unchanged.
		upZ1B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 0, zFactor*factor*4, 2400.0) );
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
			}
		});
		
		upZ10B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 0, 10*zFactor*factor*4, 2400.0) );
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
			}
		});
		
		upZ100B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 0, 100*zFactor*factor*4, 2400.0) );
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
			}
		});
		
		// Downward Z uses -factor*zFactor*4, which equals -24, the mirror of upZ1B.
		downZ1B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 0, -factor*zFactor*4, 2400.0) );
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
			}
		});
		
		downZ10B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 0, -10*zFactor*factor*4, 2400.0) );
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
			}
		});
		
		downZ100B.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				ArrayList<Command> cmds = new ArrayList<>();			
				cmds.add(new Line(Unit.PULSES, 0, 0, -100*zFactor*factor*4, 2400.0) );
				cmds.add(new EnergizeCoils(false));
				prometheusControlService.setCmds(cmds);
				startPrometheusControlService();
			}
		});
		
				
		
		// Each column reads as a heading, then, for each point, its setpoint row, its go-to button
		// and its store button.
		topBox.getChildren().addAll(topL, pt1SetptTopRow,
				goTo1TopB, storePt1TopB, pt2SetptTopRow, 
				goTo2TopB, storePt2TopB, pt3SetptTopRow, 
				goTo3TopB, storePt3TopB);
		
		botBox.getChildren().addAll(botL, pt1SetptBotRow,
				goTo1BotB, storePt1BotB, pt2SetptBotRow, 
				goTo2BotB, storePt2BotB, pt3SetptBotRow, 
				goTo3BotB, storePt3BotB);
		
		// Title, position row and the two halves; the close row is appended last so it sits at the
		// bottom.
		calibrateVbox.getChildren().addAll(titleL, currentPosH, mainHBox);
		
		popup.getChildren().add(calibrateVbox);
		
		Button closeB = new Button("Close");
		HBox closeHBox = new HBox(closeB);
		closeHBox.setAlignment(Pos.BOTTOM_RIGHT);
		// Close only hides the popup. The Clearable passed in has an empty clearPopupFields, so
		// the labels and the counted position keep their values.
		closeB.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {	
				popup.hide(new Clearable() {
					@Override
					public void clearPopupFields() {
						
					}
				});
			}
		});
		
		calibrateVbox.getChildren().add(closeHBox);
		
	}
	
    /**
     * Returns the window built in the constructor.
     */
    public Popup getPopup() { return popup; }
	
	/**
	 * Disables the move controls before starting, so no second press can reach start while the
	 * service is running; the success/failure handler undoes both. Each caller sets its command
	 * list with setCmds before calling this method.
	 */
	private void startPrometheusControlService() {
		mainHBox.setDisable(true);
		retractZB.setDisable(true);
		prometheusControlService.start();
	}
	
}

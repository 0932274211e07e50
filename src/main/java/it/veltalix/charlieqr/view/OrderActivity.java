/*
 * Shows the shared order held by AppController as a list where the user can change quantities, and
 * drives the whole send flow from it. actionSend checks the order, network and minimum amount. It
 * then goes either through customer login (request 20) and take-away data (request 10), or through
 * the table's login type (FB, mail, FB_mail, none) to get a mail address. Each path that reaches
 * sending first stores a row with insertOrder, keyed by the order's send start date and place id.
 * It then runs SendOrderTask, which validates and sends through the controller and, on success,
 * updates that row's status.
 */
package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.CustomerSession.AccessStatus;
import it.veltalix.charlieqr.data.CustomerUploadTask;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.OrderException;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.location.LocationTracker;
import it.veltalix.charlieqr.menu.OrderRecord.OrderStatus;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.OrderResponse;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OrderActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The order object taken from AppController in onCreate. Mail, delivery and quantity changes
	 * made here land on the object the controller sends.
	 */
	private Order order;
	
	/**
	 * Backs the list view. computeTotal reads products from this adapter's list, so the adapter
	 * must be reloaded after quantity changes for the total to follow.
	 */
	private OrderProductsAdapter adapter;
	
	private TextView totalText;
	
	/**
	 * List position of the last tapped row. It stays -1 until a row is clicked, and the quantity
	 * buttons do nothing while it is -1.
	 */
	private int selectedIndex;
	
	private AppController controller;
	
	/**
	 * Asks for an address with only OK and Cancel and no prefill. Unlike showMailInputDialog, the
	 * accepted address is put on the order but not saved to user data. sendWithFacebookMail uses
	 * it when no stored mail exists.
	 */
	private void showMailDialog(String defaultText) {
		LayoutInflater li = LayoutInflater.from(OrderActivity.this);
		View promptsView = li.inflate(R.layout.input_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderActivity.this, AlertDialog.THEME_HOLO_DARK);

		alertDialogBuilder.setView(promptsView);

		TextView text = promptsView.findViewById(R.id.dialog_textView);
		final EditText input = promptsView.findViewById(R.id.dialog_edittext);
		text.setText(defaultText);
		input.setHint(getResources().getString(R.string.dialog_mail_hint));

		alertDialogBuilder	.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The only check is non-empty text containing '@': "a@b" passes,
								// "abc" shows the error toast and the order is not sent.
								if(input.getText().length() > 0 && input.getText().toString().contains("@")) {
									order.setMail(input.getText().toString());
									dialog.cancel();
									// The mail is set on the order before sendOrder, because
									// sendOrder serializes the order for the repository row.
									sendOrder();
								}
								else {
									Utils.showToast(getResources().getString(R.string.err_ord_no_mail), OrderActivity.this, 5000);
								}
							}
						}
				)
				.setNegativeButton(getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				);

		AlertDialog alertDialog = alertDialogBuilder.create();

		// Makes the keyboard show as soon as the dialog appears. The window exists only after
		// create(), so this has to come between create() and show().
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		alertDialog.show();		
	}

	/**
	 * Three-button variant used for FB_mail. Neutral (OK) sends with the typed address and stores
	 * it under "mail". Positive (login) opens FacebookActivity with request 2, whose OK result
	 * leads to sendWithFacebookMail in onActivityResult.
	 */
	private void showFacebookMailDialog(String defaultText) {
		LayoutInflater li = LayoutInflater.from(OrderActivity.this);
		View promptsView = li.inflate(R.layout.input_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderActivity.this, AlertDialog.THEME_HOLO_DARK);

		alertDialogBuilder.setView(promptsView);

		TextView text = promptsView.findViewById(R.id.dialog_textView);
		final EditText input = promptsView.findViewById(R.id.dialog_edittext);
		text.setText(defaultText);
		input.setHint(getResources().getString(R.string.dialog_mail_hint));

		// Prefill prefers the stored "fbmail" and falls back to "mail".
		if(controller.hasUserData(OrderActivity.this)) {
			Map<String, String> data = controller.readUserData(OrderActivity.this);
			if (data != null && data.containsKey("fbmail")) {
				input.setText(data.get("fbmail"));
			}
			else if (data != null && data.containsKey("mail")) {
				input.setText(data.get("mail"));
			}
		}

		alertDialogBuilder	.setCancelable(false)
				.setNeutralButton(getResources().getString(R.string.dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(input.getText().length() > 0 && input.getText().toString().contains("@")) {
									order.setMail(input.getText().toString());
									// Stored data is read again so that keys such as "fbid"
									// survive when "mail" is overwritten. A new map is used when
									// nothing is stored yet.
									Map<String, String> data = controller.readUserData(OrderActivity.this);
									if (data == null) {
										data = new HashMap<String, String>();
									}
									data.put("mail", input.getText().toString());
									controller.saveUserData(OrderActivity.this, data);
									dialog.cancel();
									sendOrder();
								}
								else {
									Utils.showToast(getResources().getString(R.string.err_ord_no_mail), OrderActivity.this, 5000);
								}
							}
						}
				)
				.setPositiveButton(getResources().getString(R.string.dialog_login),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent facebookIntent = new Intent(OrderActivity.this, FacebookActivity.class);
								// Request code 2 is handled in onActivityResult, which calls
								// sendWithFacebookMail on RESULT_OK.
								startActivityForResult(facebookIntent, 2);
							}
						}
				).setNegativeButton(getResources().getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		alertDialog.show();
	}

	/**
	 * Used for login type "mail". It is prefilled from the stored "mail" only, and an accepted
	 * address is saved back under "mail" before sending.
	 */
	private void showMailInputDialog() {
		LayoutInflater li = LayoutInflater.from(OrderActivity.this);
		View promptsView = li.inflate(R.layout.input_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderActivity.this, AlertDialog.THEME_HOLO_DARK);

		alertDialogBuilder.setView(promptsView);

		TextView text = promptsView.findViewById(R.id.dialog_textView);
		final EditText input = promptsView.findViewById(R.id.dialog_edittext);
		text.setText(getResources().getString(R.string.dialog_mail_title));
		input.setHint(getResources().getString(R.string.dialog_mail_hint));

		// verifico se esiste un account memorizzato e se c'è valorizzo l'input:
		if(controller.hasUserData(OrderActivity.this)) {
			Map<String, String> data = controller.readUserData(OrderActivity.this);
			if (data != null && data.containsKey("mail")) {
				input.setText(data.get("mail"));
			}
		}
		
		alertDialogBuilder	.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if(input.getText().length() > 0 && input.getText().toString().contains("@")) {
											order.setMail(input.getText().toString());
											Map<String, String> data = controller.readUserData(OrderActivity.this);
											if (data == null) {
												data = new HashMap<String, String>();
											}
											data.put("mail", input.getText().toString());
											controller.saveUserData(OrderActivity.this, data);
											dialog.cancel();
											sendOrder();
										}
										else {
											Utils.showToast(getResources().getString(R.string.err_ord_no_mail), OrderActivity.this, 5000);
										}
									}
								}
							)
							.setNegativeButton(getResources().getString(R.string.dialog_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
							);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		alertDialog.show();
	}

	/**
	 * Handles login type FB. With a live access token it goes straight to sendWithFacebookMail.
	 * Otherwise it offers the stored mail ("fbmail" first, then "mail") through
	 * FacebookMailListener, or shows a login-only dialog when nothing usable is stored.
	 */
	private void handleFacebookLogin() {
		String message = null;
		boolean showLoginDialog = false;
		Map<String, String> savedAccount = null;
		
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken == null || accessToken.isExpired()) {
			if(controller.hasUserData(this)) {
				savedAccount = controller.readUserData(this);
				if (savedAccount != null) {
					String mail = null;
					if (savedAccount.containsKey("fbmail")) {
						mail = savedAccount.get("fbmail");
					}
					else if(savedAccount.containsKey("mail")) {
						mail = savedAccount.get("mail");
					}
					else {
						showLoginDialog = true;
					}

					String fbId = null;
					if(savedAccount.containsKey("fbid")) {
						fbId = savedAccount.get("fbid");
					}

					if (mail != null && mail.length() > 0) {
						message = String.format("%s: %s", getResources().getString(R.string.msg_ord_will_sent_with_fb_mail), mail);
						// Button order is positive = login, negative = cancel, neutral = OK.
						// FacebookMailListener maps neutral to sending with this mail and the
						// stored fbid.
						Utils.showCustomDialog(getResources().getString(R.string.app_name), message, getResources().getString(R.string.dialog_login), getResources().getString(R.string.dialog_cancel), getResources().getString(R.string.dialog_ok), OrderActivity.this, new FacebookMailListener(OrderActivity.this, mail, fbId));
					}
				} else {
					showLoginDialog = true;
				}
			} else {
				showLoginDialog = true;
			}
			if(showLoginDialog) {
				// A null neutral text leaves only the login and cancel buttons.
				Utils.showCustomDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.facebook_login), getResources().getString(R.string.dialog_login), getResources().getString(R.string.dialog_cancel), null, OrderActivity.this, new FacebookLoginListener(OrderActivity.this));
			}
		} else {
			sendWithFacebookMail();
		}
	}

	/**
	 * Copies the stored mail onto the order and sends. If only "mail" is stored, it is also saved
	 * as "fbmail" so later lookups find it under that key. A stored "fbid" is attached as well.
	 * With no stored mail it falls back to asking with showMailDialog.
	 */
	private void sendWithFacebookMail() {
		boolean mailFound = false;
		if(controller.hasUserData(this)) 
		{
			Map<String, String> savedAccount = controller.readUserData(this);
			if (savedAccount != null) {
				if (savedAccount.containsKey("fbmail")) {
					order.setMail(savedAccount.get("fbmail"));
					mailFound = true;
				}
				else if(savedAccount.containsKey("mail")) {
					order.setMail(savedAccount.get("mail"));
					savedAccount.put("fbmail", savedAccount.get("mail"));
					controller.saveUserData(this, savedAccount);
					mailFound = true;
				}
				if(savedAccount.containsKey("fbid")) {
					order.setFbId(savedAccount.get("fbid"));
				}
			}
		}

		Resources resources = getResources();

		if(mailFound){
			Utils.showToast(resources.getString(R.string.msg_ord_will_sent_with_fb), OrderActivity.this, 5000);
			sendOrder();
		}
		else{
			showMailDialog(resources.getString(R.string.facebook_login_mail_not_found));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes used: 20 after CustomerLoginActivity, 10 after TakeAwayDataActivity, 2
		// after FacebookActivity.
		switch(requestCode) {
		// Request 10 is TakeAwayDataActivity. It returns the date and time, whether it is a
		// delivery, and the delivery cost as extras, and it reads the customer from the controller.
		case 10:
			if(resultCode == RESULT_OK) {
				Customer customer = controller.getCustomer();
				if (customer != null) {
					// The delivery name joins name and surname with one space.
					order.setDeliveryName(customer.getName() + " " + customer.getSurname());
					order.setTel(customer.getTel());
					order.setMail(customer.getMail());
					order.setTakeAwayDate(data.getStringExtra(TakeAwayDataActivity.TA_EXTRA_DATE));
					order.setTakeAwayTime(data.getStringExtra(TakeAwayDataActivity.TA_EXTRA_TIME));
					boolean isDelivery = data.getBooleanExtra(TakeAwayDataActivity.TA_EXTRA_IS_DELIVERY, false);
					order.setDelivery(isDelivery);
					// Starts as 1 and is switched to 2 below only when the order is a delivery and
					// the customer has an address; the payment dialogs below branch on this value.
					order.setTimeType(1);
					if (isDelivery) {
						if(customer.getAddress() != null) {
							// Builds text like "Main St, 5 - Springfield(XX). Campanello: 3B".
							// buildConfirmMessage cuts at ". Campanello:", so that exact text must
							// stay in step with it.
							String address = customer.getAddress();
							address += ", " + customer.getAddressNum();
							address += " - " + customer.getCity();
							address += "(" + customer.getProv() + ")";
							if (customer.getDoorbell() != null && customer.getDoorbell().length() > 0) {
								address += ". Campanello: " + customer.getDoorbell();
							}
							order.setTimeType(2);
							order.setDeliveryAddress(address);
							order.setDeliveryCost(data.getDoubleExtra(TakeAwayDataActivity.TA_EXTRA_DELIVERY_COST, 0));
							order.setNote(customer.getNote());
						}
					} else {
						order.setDeliveryCost(data.getDoubleExtra(TakeAwayDataActivity.TA_EXTRA_DELIVERY_COST, 0));
					}
					// Customer data is uploaded in the background without waiting for the result
					// before confirming.
					new CustomerUploadTask(controller, customer).execute();
					// Refreshed here because the delivery cost just set is part of the shown
					// total.
					updateTotalText();
					
					String title;
					String message;
					String textPos;
					String textNeg;
					
					// With pay type 0, time type 1 shows pay-now or pay-on-pickup, and time type 2
					// shows pay-now or pay-on-delivery. In both, only the negative button confirms
					// the order here, and the positive one does nothing.
					if(controller.getOrderFlow().getTable().getPayType() == 0) {
						if(order.getTimeType() == 1) {
							title = getResources().getString(R.string.pay_selection_title);
							message = getResources().getString(R.string.pay_selection);
							textPos = getResources().getString(R.string.pay_now);
							textNeg = getResources().getString(R.string.pay_on_take);
							Utils.showCustomDialog(title, message, textPos, textNeg, null, this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_NEGATIVE) {
										confirmTakeAwayOrder();
									}
								}
							});
							// Returning stops the fall-through to confirmTakeAwayOrder at the end;
							// confirmation for this case comes only from the dialog.
							return;
						}
						if(order.getTimeType() != 2) {
							return;
						}
						if(controller.getOrderFlow().getTable().getPayType() != 2) {
							title = getResources().getString(R.string.pay_selection_title);
							message = getResources().getString(R.string.pay_selection);
							textPos = getResources().getString(R.string.pay_now);
							textNeg = getResources().getString(R.string.pay_on_delivery);
							Utils.showCustomDialog(title, message, textPos, textNeg, null, this, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_NEGATIVE) {
										confirmDeliveryOrder();
									}
								}
							});
							return;
						}
						if(!controller.getOrderFlow().getTable().isSeatFree(order.getTavNum())){
							return;
						}
						if(isDelivery) {
							confirmDeliveryOrder();
							return;
						}
					}
					else if(controller.getOrderFlow().getTable().getPayType() == 1) {
						if(!controller.getOrderFlow().getTable().isSeatFree(order.getTavNum())) {
							return;
						}
						if(isDelivery) {
							confirmDeliveryOrder();
							return;
						}
					}
					else if(controller.getOrderFlow().getTable().getPayType() == 2){
						if(isDelivery) {
							confirmDeliveryOrder();
							return;
						}
					}
					else {
						// Any other pay type ends without a confirmation dialog.
						return;
					}
					
					confirmTakeAwayOrder();

				}
				else {
					// Reached when the result is OK but the controller holds no customer.
					Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_cusl_expired),  OrderActivity.this);
				}
			}
			else {
				Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_pay_data_no_data),  OrderActivity.this);
			}
			break;
		case 20:
			// After login the order is checked again, and only then are take-away details
			// collected with request 10, which chains into the case above.
			if(resultCode == RESULT_OK && OrderUtils.isAllowedFor(order, controller.getOrderFlow().getTable(), false)) {
				Intent takeAwayIntent = new Intent(this, TakeAwayDataActivity.class);
				startActivityForResult(takeAwayIntent, 10);
			}
			break;
		case 2:
			if(resultCode == RESULT_OK) {
				sendWithFacebookMail();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null) actionBar.hide();

		controller = AppController.getInstance();
		// The order reference is shared with the controller; initViews and every action rely on it
		// being set here.
		order = controller.getOrder();

		// No row is selected until onItemClick, so the quantity buttons start inactive.
		selectedIndex = -1;
		// The result is discarded here. The send paths call the same check with false and act on
		// its result.
		OrderUtils.isAllowedFor(order, controller.getOrderFlow().getTable(), true);

		initViews();
	}

	/**
	 * Builds the text for the yes/no confirmation. The layout depends on the delivery cost: zero
	 * shows cart count and total. A positive cost adds the products total and a fee line labelled
	 * for take-away or delivery. A negative cost shows that line as a discount. Example: products
	 * 20.00 and fee 2.50 give products total 20.00, fee 2.50, total 22.50.
	 */
	private String buildConfirmMessage(String takeAwayTime, boolean isDelivery) {
		// BEGIN message preparation
		String feeOrDiscount = "";
		String tmpAddress = "";
		String takeAwayOrDelivery = getResources().getString(R.string.msg_ord_confirm_fee_ta);
		String address = getResources().getString(R.string.msg_ord_confirm_ta_pickup);
		if(isDelivery) {
			takeAwayOrDelivery = getResources().getString(R.string.msg_ord_confirm_fee_delivery);
			address = getResources().getString(R.string.msg_ord_confirm_ta_delivery);
			tmpAddress = order.getDeliveryAddress();
			// Drops the doorbell text added in onActivityResult, so the message shows only the
			// street part.
			int index = tmpAddress.indexOf(". Campanello:");
			// the doorbell part is only present when the customer gave one
			if(index >= 0) {
				tmpAddress = tmpAddress.substring(0, index);
			}
		}
		// Counts items, not lines: 2 of one product and 3 of another give 5.
		int qtaTot = 0;
		for(Product prod : order.getProducts()) {
			qtaTot += prod.getQta();
		}
		String total = Utils.formatCurrency(computeTotal(true));
		String totalProds = Utils.formatCurrency(computeTotal(false));
		String date;
		try{
			// The stored date in yyyy-MM-dd form is shown as weekday abbreviation plus dd/MM/yyyy.
			// If parsing fails, the raw stored text is shown instead.
			date = Utils.formatDate(Utils.parseDate(order.getTakeAwayDate(), "yyyy-MM-dd"), "EEE dd/MM/yyyy");
		} catch (Exception e) {
			date = order.getTakeAwayDate();
		}
		String confirm = getResources().getString(R.string.msg_ord_confirm_quest);
		String message;
		if(order.getDeliveryCost() == 0) {
			message = String.format("%s\t%d\n%s\t%s\n\n%s\t%s\n%s\t%s\n%s\t%s\n\n%s",
					getResources().getString(R.string.msg_ord_confirm_cart), qtaTot,
					getResources().getString(R.string.msg_ord_confirm_total), total,
					address, tmpAddress,
					getResources().getString(R.string.msg_ord_confirm_ta_date), date,
					getResources().getString(R.string.msg_ord_confirm_ta_time), takeAwayTime,
					confirm);
		}
		else if(order.getDeliveryCost() > 0) {
			if(isDelivery) {
				// The padding width differs with the fee label chosen above, so that the amounts
				// line up in the dialog.
				feeOrDiscount = "    ";
			}
			else {
				feeOrDiscount = "        ";
			}
			String fee = Utils.formatCurrency(order.getDeliveryCost());
			message = String.format("%s\t%d\n%s\t%s\n%s%s\t\t\t\t%s\n%s\t\t\t%s\n\n%s\t%s\n%s\t%s\n%s\t%s\n\n%s",
					getResources().getString(R.string.msg_ord_confirm_cart), qtaTot,
					getResources().getString(R.string.msg_ord_confirm_total_prod), totalProds,
					takeAwayOrDelivery, feeOrDiscount, fee,
					getResources().getString(R.string.msg_ord_confirm_total), total,
					address, tmpAddress,
					getResources().getString(R.string.msg_ord_confirm_ta_date), date,
					getResources().getString(R.string.msg_ord_confirm_ta_time), takeAwayTime,
					confirm);
		}
		else {
			// A negative cost is formatted as it is, minus sign included, under the discount
			// label.
			feeOrDiscount = Utils.formatCurrency(order.getDeliveryCost());
			message = String.format("%s\t%d\n%s\t%s\n%s           \t\t\t\t%s\n%s\t\t\t%s\n\n%s\t%s\n%s\t%s\n%s\t%s\n\n%s",
					getResources().getString(R.string.msg_ord_confirm_cart), qtaTot,
					getResources().getString(R.string.msg_ord_confirm_total_prod), totalProds,
					getResources().getString(R.string.msg_ord_confirm_fee_discount), feeOrDiscount,
					getResources().getString(R.string.msg_ord_confirm_total), total,
					address, tmpAddress,
					getResources().getString(R.string.msg_ord_confirm_ta_date), date,
					getResources().getString(R.string.msg_ord_confirm_ta_time), takeAwayTime,
					confirm);
		}
		// END message preparation
		
		return message;
	}

	/**
	 * Shows the delivery confirmation. On yes it stores the order as UNPAID with an amount that
	 * includes the delivery cost, then sends it with paid=false.
	 */
	private void confirmDeliveryOrder() {

		String message = buildConfirmMessage(order.getTakeAwayTime(), true);

		Utils.showCustomDialog(getResources().getString(R.string.app_name), message, getResources().getString(R.string.btn_yes), getResources().getString(R.string.btn_no), null, this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					Repository repository = DataController.getInstance(OrderActivity.this);
					double payAmount = computeTotal(true);
					String summary = OrderUtils.summarize(order, 17, controller.getOrderFlow());
					String serializedOrder = OrderUtils.serialize(order);
					
					order.setPayAmount(payAmount);
					// The send start date is set only once, so a resend after a failed attempt
					// reuses the same key that SendOrderTask uses to update the row.
					if (order.getSendStartDate() == null) {
						order.setSendStartDate(new Date());
					}
					
					try{
						repository.open();
						repository.insertOrder(OrderStatus.UNPAID.toString(), Utils.formatDateTime(order.getSendStartDate()), order.getPlaceId(), summary, payAmount, serializedOrder);
					} catch (Exception e) {
						Log.e("OrderActivity", e.getMessage(), e);
					} finally {
						repository.close();
					}

					new SendOrderTask(new Handler(), OrderActivity.this, null, OrderActivity.this.getResources().getString(R.string.task_ord_complete),false).execute();
				}
			}
		});
	}

	/**
	 * Same steps as confirmDeliveryOrder, but the stored pay amount is computed without the
	 * delivery cost.
	 */
	private void confirmTakeAwayOrder() {

		String message = buildConfirmMessage(order.getTakeAwayTime(), false);

		Utils.showCustomDialog(getResources().getString(R.string.app_name), message, getResources().getString(R.string.btn_yes), getResources().getString(R.string.btn_no), null, this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					Repository repository = DataController.getInstance(OrderActivity.this);
					double payAmount = computeTotal(false);
					String summary = OrderUtils.summarize(order, 17, controller.getOrderFlow());
					String serializedOrder = OrderUtils.serialize(order);
					
					order.setPayAmount(payAmount);
					if (order.getSendStartDate() == null) {
						order.setSendStartDate(new Date());
					}
					
					try{
						repository.open();
						repository.insertOrder(OrderStatus.UNPAID.toString(), Utils.formatDateTime(order.getSendStartDate()), order.getPlaceId(), summary, payAmount, serializedOrder);
					} catch (Exception e) {
						Log.e("OrderActivity", e.getMessage(), e);
					} finally {
						repository.close();
					}

					new SendOrderTask(new Handler(), OrderActivity.this, null, OrderActivity.this.getResources().getString(R.string.task_ord_complete),false).execute();
				}
			}
		});
	}

	/**
	 * Sends after an optional disclaimer. The note SYS_SEND_DISCLAIMER marks that the disclaimer
	 * was accepted for this place. When it is missing, the disclaimer text comes from the flow's
	 * texts, and DisclaimerListener repeats the send steps after acceptance.
	 */
	private void sendOrder() {
		String disclaimer = null;
		String placeDisclaimer = null;

		Repository repository = DataController.getInstance(this);
		try{
			repository.open();
			// The place id is turned into an Integer for the note lookup. Any failure here is
			// logged, and the disclaimer stays null.
			Map<?, ?> notes = repository.getNotes(Integer.valueOf(order.getPlaceId()));
			if(notes.get("SYS_SEND_DISCLAIMER") == null) {
				placeDisclaimer = controller.getOrderFlow().getTexts().getSendDiscLabel();
			}
		} catch (Exception e) {
			Log.e("OrderActivity", e.getMessage(), e);
		} finally {
			repository.close();
		}

		// the disclaimer is only shown when the login type is not "none"
		if(!controller.getOrderFlow().getTable().getLoginType().equals("none")){
			disclaimer = placeDisclaimer;
		}

		if (disclaimer != null && disclaimer.length() > 0) {
			Utils.showConfirmDialog(getResources().getString(R.string.warning), disclaimer, this, new DisclaimerListener(this));
		} else {
			// Without a network nothing is stored or sent; only an alert is shown.
			if(Utils.isNetworkAvailable(this)) {
				LocationTracker locationTracker = LocationTracker.getInstance();
				boolean canSend = true;

				// When GPS is on, updates start and a failure only prompts for settings while
				// sending goes ahead. When GPS is off, sending is blocked unless the login type is
				// "none".
				if (locationTracker.isGpsEnabled()) {
					try {
						locationTracker.startUpdates();
					} catch (Exception e) {
						// if location updates can't start, ask to turn GPS on
						if(!controller.getOrderFlow().getTable().getLoginType().equals("none")){
							Utils.showLocationSettingsDialog(OrderActivity.this, getResources().getString(R.string.msg_dialog_gps_title), getResources().getString(R.string.msg_dialog_gps_body), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						}
					}
				} else {
					if(!controller.getOrderFlow().getTable().getLoginType().equals("none")){
						Utils.showLocationSettingsDialog(OrderActivity.this, getResources().getString(R.string.msg_dialog_gps_title), getResources().getString(R.string.msg_dialog_gps_body), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						canSend = false;
					}
				}
				
				if(canSend) {
					// procedo con l'invio dell'ordine
					double payAmount = computeTotal(false);
					String summary = OrderUtils.summarize(order, 17, controller.getOrderFlow());
					String serializedOrder = OrderUtils.serialize(order);
					
					order.setPayAmount(payAmount);
					if (order.getSendStartDate() == null) {
						order.setSendStartDate(new Date());
					}
					
					try{
						repository.open();
						repository.insertOrder(OrderStatus.UNSENT.toString(), Utils.formatDateTime(order.getSendStartDate()), order.getPlaceId(), summary, payAmount, serializedOrder);
					} catch (Exception e) {
						Log.e("OrderActivity", e.getMessage(), e);
					} finally {
						repository.close();
					}
					
					new SendOrderTask(new Handler(), OrderActivity.this, null, OrderActivity.this.getResources().getString(R.string.task_ord_complete),false).execute();
				}
			}
			else {
				Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_no_connection), this);
			}
		}
	}

	/**
	 * Binds the title, total label and product list. The adapter must exist before
	 * updateTotalText, because computeTotal reads from it.
	 */
	private void initViews() {
		/*Title*/
		((TextView)findViewById(R.id.txt_order)).setText(getResources().getString(R.string.btn_ordine));

		/*Total*/
		totalText = findViewById(R.id.txt_tav_tot);

		/*Order List*/
		ListView orderListView = findViewById(R.id.list_order);
		orderListView.setOnItemClickListener(this);
		adapter = new OrderProductsAdapter(this);
		adapter.setOrder(order);
		orderListView.setAdapter(adapter);

		updateTotalText();
	}

	/**
	 * Sums OrderUtils.lineTotal over the adapter's products and optionally adds the delivery cost,
	 * which can be negative. Example: lines of 8.00 and 4.50 with a cost of 2.00 give 12.50
	 * without the fee and 14.50 with it.
	 */
	private double computeTotal(boolean includeFee) {
		List<Product> prods = adapter.getProductList();

		double orderAmount = 0;
		for (Product prod : prods) {
			orderAmount += OrderUtils.lineTotal(prod);
		}

		if(includeFee) {
			orderAmount += order.getDeliveryCost();
		}

		return orderAmount;
	}

	/**
	 * Builds a label such as "<table>: 5/BIS - <total>: 14.50". The table part appears only for a
	 * table number above 0, and "/BIS" only when getTavBis is above 0. The shown total includes
	 * the delivery cost.
	 */
	private void updateTotalText() {
		String text = "";
		
		if(order != null && order.getTavNum() > 0) {
			text += getResources().getString(R.string.table) + ": ";
			text += order.getTavNum();
			if(order.getTavBis() > 0) {
				text += "/BIS";
			}
			text += " - ";
		}
		
		text += getResources().getString(R.string.total) + ": ";
		text += Utils.formatCurrency(computeTotal(true));

		totalText.setText(text);
		
		// The pay view is hidden on every refresh.
		findViewById(R.id.txt_order_pay).setVisibility(View.GONE);
	}

	/**
	 * Leaves the screen after dropping lines whose quantity is zero.
	 */
	public void actionContinue(View v) {
		// cancello gli articoli a quantita' zero:
		if(order.getProducts() != null) {
			// Items are collected first and removed afterwards, because removing from the list
			// while iterating over it would throw ConcurrentModificationException.
			List<Product> removeList = new Vector<Product>();
			for (Product product : order.getProducts()) {
				if(product.getQta() == 0) {
					removeList.add(product);
				}
			}

			order.getProducts().removeAll(removeList);
		}

		// Offline mode is switched off before returning to the previous screen.
		controller.setOfflineMode(false);
		finish();
	}
	
	public void actionDecQTA(View v) {
		if(selectedIndex > -1 ) {
			Product p = adapter.getProductList().get(selectedIndex);
			if(p != null) {
				OrderUtils.decrementItem(p, order);
			}

			// Reloading makes the adapter's list, and so computeTotal, reflect the new quantity.
			adapter.reloadProducts();

			updateTotalText();
		}
	}

	/**
	 * With a product list present it asks before clearing; with a null list it just leaves.
	 */
	public void actionDelete(View v) {
		if(order.getProducts() != null) {
			Utils.showConfirmDialog(getResources().getString(R.string.warning), getResources().getString(R.string.msg_confirm_delete), this, new ConfirmDeleteListener(this));
		}
		else {
			finish();
		}
	}

	public void actionIncQTA(View v) {
		if(selectedIndex > -1 ) {
			Product p = adapter.getProductList().get(selectedIndex);
			if(p != null) {
				OrderUtils.incrementItem(p, order);
			}			
			
			adapter.reloadProducts();

			updateTotalText();
		}
	}

	/**
	 * Runs the send checks in order: non-empty order, at least one non-zero quantity, then
	 * isAllowedFor. When allowed, it checks network and minimum amount and goes through customer
	 * login and take-away data. When not allowed, the table's login type decides how a mail is
	 * obtained.
	 */
	public void actionSend(View v) {
		if(order.getProducts() == null || order.getProducts().size() == 0) {
			Utils.showToast(getResources().getString(R.string.msg_ord_empty), this, 5000);
		}
		else {
			boolean allQuantitiesZero = true;
			for (Product product : order.getProducts()) {
				// One non-zero quantity is enough to go on; an order whose lines are all zero gets
				// the same empty-order toast as an empty list.
				if(product.getQta() != 0) allQuantitiesZero = false;
			}

			if(!allQuantitiesZero) {

				if(OrderUtils.isAllowedFor(order, controller.getOrderFlow().getTable(), false)) {
					
					if(Utils.isNetworkAvailable(this)){
						
						// The minimum ignores the delivery cost. Example: minimum 15.00 and
						// products 12.00 show the flow's message with #ASP_MIN# replaced by the
						// formatted 15.00.
						if(computeTotal(false) < controller.getOrderFlow().getTable().getMinTakeawayOrder()) {
							String msg = controller.getOrderFlow().getTexts().getMinTakeawayMsg().replace("#ASP_MIN#", Utils.formatCurrency(controller.getOrderFlow().getTable().getMinTakeawayOrder()));
							Utils.showAlert(getResources().getString(R.string.warning), msg, this);
						}
						else if(order.getTavNum() > 0) {
							// se è un ordine al tavolo controllo se servono i dati cliente:
							Customer customer = controller.getCustomer();
							// A customer whose login is already granted goes straight to take-away
							// data (request 10). Otherwise login comes first (request 20), and its
							// OK result leads to request 10.
							if(customer != null && customer.getLoginStatus() == AccessStatus.ACCESS_GRANTED.getValue()) {
								// se ho già l'account passo direttamente alla raccolta dati cliente:
								Intent takeAwayIntent = new Intent(this, TakeAwayDataActivity.class);
								startActivityForResult(takeAwayIntent, 10);
							}
							else {
								// altrimenti faccio prima il login/signup:
								Intent customerLogin = new Intent(this, CustomerLoginActivity.class);
								customerLogin.putExtra("INTENT_CUSTOMER_LOGIN_AUTOLOGIN", true);
								startActivityForResult(customerLogin, 20);
							}
						}
						else if(controller.getOrderFlow().getTable().isTakeAwayEnabled()){
							// se serve procedere al login:
							Customer customer = controller.getCustomer();
							if(customer != null && customer.getLoginStatus() == AccessStatus.ACCESS_GRANTED.getValue()) {
								// con account già validato
								Intent takeAwayIntent = new Intent(this, TakeAwayDataActivity.class);
								startActivityForResult(takeAwayIntent, 10);
							}
							else {
								// da validare
								Intent customerLogin = new Intent(this, CustomerLoginActivity.class);
								customerLogin.putExtra("INTENT_CUSTOMER_LOGIN_AUTOLOGIN", true);
								startActivityForResult(customerLogin, 20);
							}
						}
						else {
							Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.msg_place_no_takeaway), this);
						}
					}
					else {
						Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_connection_mandatory), this);
					}
				}
				else {
					Table table = controller.getOrderFlow().getTable();
					// Login types are matched as exact, case-sensitive strings; an unknown value
					// shows the login-type error.
					if(table.getLoginType().equals("FB")) {
						handleFacebookLogin();
					}
					else if(table.getLoginType().equals("mail")) {
						showMailInputDialog();
					}
					else if(table.getLoginType().equals("FB_mail")) {
						boolean showDialog = false;
						
						AccessToken accessToken = AccessToken.getCurrentAccessToken();

						// With no live token, stored mail leads to the three-button mail dialog,
						// and no stored mail leads to the mail-or-Facebook choice below. A live
						// token sends right away with the stored Facebook mail.
						if (accessToken == null || accessToken.isExpired()) {
							if(controller.hasUserData(this)) {
								Map<String, String> data = controller.readUserData(this);
								if (data != null && (data.containsKey("fbmail")
										|| data.containsKey("mail"))) {
									showFacebookMailDialog(getResources().getString(R.string.dialog_fb_expired_mail_title));
								} else {
									showDialog = true;
								}
							} else {
								showDialog = true;
							}
						} else {
							sendWithFacebookMail();
						}
						if(showDialog) {
							Utils.showCustomDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.login_selection), getResources().getString(R.string.login_mail), getResources().getString(R.string.login_facebook), null, OrderActivity.this,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Positive picks mail entry and negative picks
											// Facebook login, which needs a network and reports
											// back through request 2.
											if(which == DialogInterface.BUTTON_POSITIVE) {
												showFacebookMailDialog(getResources().getString(R.string.dialog_fb_mail_title));
											}
											else if(which == DialogInterface.BUTTON_NEGATIVE) {
												if(Utils.isNetworkAvailable(OrderActivity.this)){
													Intent facebookIntent = new Intent(OrderActivity.this, FacebookActivity.class);
													startActivityForResult(facebookIntent, 2);
												} else {
													Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_no_connection), OrderActivity.this);
												}

											}
										}
									});
						}
					}
					else if(table.getLoginType().equals("none")){
						// For "none" the order carries the table's own mail, and sendOrder skips
						// both the disclaimer and the GPS prompt for this type.
						order.setMail(table.getMail());
						sendOrder();
					}
					else {
						Utils.showAlert(getResources().getString(R.string.error), getResources().getString(R.string.err_login_type_not_found), this);
					}
				}
			}
			else {
				Utils.showToast(getResources().getString(R.string.msg_ord_empty), this, 5000);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		// Stored so the quantity buttons act on this row. The adapter highlights it, and a toast
		// shows the line's description.
		selectedIndex = position;
		adapter.setSelectedPosition(selectedIndex);
		
		Product prod = adapter.getProductList().get(selectedIndex);
		String msg = OrderUtils.describeLine(prod, AppController.getInstance().getOrderFlow());
		Utils.showToast(msg, this, 5000);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The location settings check is skipped when the login type is "none", matching the GPS
		// handling in sendOrder.
		if(!controller.getOrderFlow().getTable().getLoginType().equals("none")){
			Utils.checkLocationSettings(this, false);
		}
	}

	/**
	 * Runs validation and sending off the UI thread behind a progress dialog. The handler, created
	 * on the UI thread by the callers, carries progress-text updates back to it. On success the
	 * stored row's status is updated, GPS updates stop and the activity closes.
	 */
	private class SendOrderTask extends AsyncTask<Void, Integer, OrderResponse> {
		private Handler handler;
		private Activity activity;
		private ProgressDialog progressDialog;
		/**
		 * Chooses PAID_SENT over SENT for the stored status; every call shown here passes false.
		 */
		private boolean paid;

		public SendOrderTask(Handler handler, Activity act, String title, String msg, boolean paid) {
			this.handler = handler;
			this.activity = act;
			progressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setIndeterminate(true);
			if(title != null) {
				progressDialog.setTitle(title);
			}
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.paid = paid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected OrderResponse doInBackground(Void... params) {

			setProgressMessage(activity.getResources().getString(R.string.task_get_info));
			OrderResponse ordResp = null;
			try {
				controller.validateOrder(this.activity);
				setProgressMessage(activity.getResources().getString(R.string.task_send));
				ordResp = controller.sendOrder(this.activity);
			} catch (OrderException e) {
				// An OrderException becomes a response with code 500, order number 0 and a message
				// prefixed "ERROR#", which onPostExecute looks for to pick the error path.
				ordResp = new OrderResponse();
				ordResp.setCode(500);
				ordResp.setOrdNum(0);
				ordResp.setMessage("ERROR#" + e.getMessage());
			}

			return ordResp;

		}

		@Override
		protected void onPostExecute(final OrderResponse ordResp) {
				
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		
			// On error the stored row keeps its first status and the send start date is kept, so a
			// later attempt reuses the same key.
			if(ordResp.getMessage().contains("ERROR#")) {
				Utils.showAlert(activity.getResources().getString(R.string.warning), ordResp.getMessage().replace("ERROR#", ""), this.activity);
			} else {
				
				String status = OrderStatus.SENT.toString();
				if(paid) {
					status = OrderStatus.PAID_SENT.toString();
				}
				Repository repository = DataController.getInstance(activity);
				try{
					repository.open();
					// The send start date is the key, together with the place id, that matched the
					// row stored with insertOrder before sending. It must stay unchanged between
					// the insert and this update, or the status change finds no row.
					repository.updateOrderStatus(status, ordResp.getOrdNum(), Utils.formatDateTime(order.getSendStartDate()), order.getPlaceId());
				} catch (Exception e) {
					Log.e("OrderActivity", e.getMessage(), e);
				} finally {
					repository.close();
				}				

				// Cleared only after success, so the next order gets a fresh key.
				order.setSendStartDate(null);

				LocationTracker gpsTracker = LocationTracker.create(activity);
				// Stops the location updates that the send paths started before sending.
				gpsTracker.stopUpdates();

				// "#NUM#" in the server message is replaced with the order number: with number 42,
				// "Order #NUM# sent" becomes "Order 42 sent".
				Utils.showToast(ordResp.getMessage().replace("#NUM#", ordResp.getOrdNum()+""), this.activity, 5000);

				this.activity.finish();
			}
		}

		/**
		 * Posts through the handler because the dialog must be changed on the UI thread while
		 * doInBackground runs elsewhere.
		 */
		public void setProgressMessage(final String message) {
			this.handler.post(new Runnable() {
				public void run() {
					progressDialog.setMessage(message);
				}
			});
		}
	}

	/**
	 * Listener for the login-only dialog. Only the positive button acts: it opens FacebookActivity
	 * through the outer activity's startActivityForResult, so the result comes back as request 2.
	 */
	private class FacebookLoginListener implements DialogInterface.OnClickListener {

		private Activity activity;

		FacebookLoginListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				if(Utils.isNetworkAvailable(this.activity)){
					Intent facebookIntent = new Intent(activity, FacebookActivity.class);
					startActivityForResult(facebookIntent, 2);
				} else {
					Utils.showAlert(activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.err_no_connection), activity);
				}
			}
		}
	}

	/**
	 * Listener for the stored-mail dialog. Positive starts Facebook login when a network is there,
	 * neutral sends with the stored mail, and negative does nothing.
	 */
	private class FacebookMailListener implements DialogInterface.OnClickListener {

		private Activity activity;
		private String mail;
		private String fbId;

		FacebookMailListener(Activity activity, String mail, String fbId) {
			this.activity = activity;
			this.mail = mail;
			this.fbId = fbId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				if(Utils.isNetworkAvailable(this.activity)){
					Intent facebookIntent = new Intent(activity, FacebookActivity.class);
					startActivityForResult(facebookIntent, 2);
				} else {
					Utils.showAlert(activity.getResources().getString(R.string.warning), activity.getResources().getString(R.string.err_no_connection), activity);
				}
			}
			else if(which == DialogInterface.BUTTON_NEUTRAL) {
				order.setMail(mail);
				// The fbid is attached only when one was stored, so an fbid already on the order
				// is not overwritten with null.
				if(fbId != null) {
					order.setFbId(fbId);
				}
				sendOrder();
			}
		}
	}

	/**
	 * Listener for the delete confirmation; only the positive button clears the order and closes
	 * the screen.
	 */
	private class ConfirmDeleteListener implements DialogInterface.OnClickListener {

		private Activity activity;
		
		ConfirmDeleteListener(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {
				// Clears the shared order object taken from the controller, not just this screen's
				// view of it.
				OrderUtils.clearOrder(order);
				activity.finish();
			}
		}
	}

	/**
	 * Records acceptance of the send disclaimer for this place, so sendOrder skips it next time,
	 * then runs the same network, GPS, store and send steps as sendOrder.
	 */
	private class DisclaimerListener implements DialogInterface.OnClickListener {
		
		private Activity activity;

		DisclaimerListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE) {

				Repository repository = DataController.getInstance(this.activity);
				try{
					repository.open();
					// The value "1" marks acceptance; sendOrder only checks that the note is
					// present.
					repository.saveNote(order.getPlaceId(), "SYS_SEND_DISCLAIMER", "1");
				} catch (Exception e) {
					Log.e("OrderActivity", e.getMessage(), e);
				} finally {
					repository.close();
				}
				
				
				if(Utils.isNetworkAvailable(this.activity)){
					LocationTracker locationTracker = LocationTracker.getInstance();
					boolean canSend = true;

					if (locationTracker.isGpsEnabled()) {
						try {
							locationTracker.startUpdates();
						} catch (Exception e) {
							// if location updates can't start, ask to turn GPS on
							if(!controller.getOrderFlow().getTable().getLoginType().equals("none")){
								Utils.showLocationSettingsDialog(this.activity, this.activity.getResources().getString(R.string.msg_dialog_gps_title), this.activity.getResources().getString(R.string.msg_dialog_gps_body), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							}
						}
					} else {
						if(!controller.getOrderFlow().getTable().getLoginType().equals("none")){
							Utils.showLocationSettingsDialog(this.activity, this.activity.getResources().getString(R.string.msg_dialog_gps_title), this.activity.getResources().getString(R.string.msg_dialog_gps_body), Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							canSend = false;
						}
					}
					
					if(canSend) {
						// procedo con l'invio dell'ordine
						double payAmount = computeTotal(false);
						String summary = OrderUtils.summarize(order, 17, controller.getOrderFlow());
						String serializedOrder = OrderUtils.serialize(order);
						
						order.setPayAmount(payAmount);
						if (order.getSendStartDate() == null) {
							order.setSendStartDate(new Date());
						}
						
						try{
							// The same repository instance is opened again here after being closed
							// above.
							repository.open();
							repository.insertOrder(OrderStatus.UNSENT.toString(), Utils.formatDateTime(order.getSendStartDate()), order.getPlaceId(), summary, payAmount, serializedOrder);
						} catch (Exception e) {
							Log.e("OrderActivity", e.getMessage(), e);
						} finally {
							repository.close();
						}
						
						new SendOrderTask(new Handler(), this.activity, null, this.activity.getResources().getString(R.string.task_ord_complete),false).execute();
					}
				}
				else {
					Utils.showAlert(this.activity.getResources().getString(R.string.warning), this.activity.getResources().getString(R.string.err_no_connection), this.activity);
				}
			}
		}
	}
	
}

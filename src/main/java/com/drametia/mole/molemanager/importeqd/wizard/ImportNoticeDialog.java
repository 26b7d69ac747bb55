/*
 * Shows an import result in a dialog with only an OK button: an optional message, the two
 * file-name rows, the before and after cost values, and a read-only box of possible reasons for a
 * cost difference. The names and prices maps are read with the public key constants. The reason
 * text is read once in the constructor from a UTF-8 notice file under the system data path, and
 * setInfo can replace it until the dialog area is built.
 */
package com.drametia.mole.molemanager.importeqd.wizard;

import com.drametia.atom.systemparam.SystemPathInfo;
import com.drametia.basic.ui.util.CommonDialog;
import com.drametia.basic.ui.widget.HLabel;
import com.drametia.basic.ui.widget.HText;
import com.drametia.support.tools.IOUtil;
import com.drametia.support.tools.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ImportNoticeDialog extends CommonDialog {
	public static final String BEFORE_PRICE = "导入前造价";
	public static final String AFTER_PRICE = "导入后造价";
	public static final String BEFORE_NAME = "已成功导入";
	public static final String AFTER_NAME = "新文件名";
	
	/**
	 * Concatenated straight onto the system data file path, with no separator added between them.
	 */
	private static final String NOTICE = "ImportEQD/Notice.txt";
	
	private String info;
	
	private String message;
	
	private Map<String,String> names;
	
	private Map<String,String> prices;
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * This overload replaces the names map, not the message text.
	 */
	public void setMessage(Map<String,String> names) {
		this.names = names;
	}
	
	/**
	 * Leaves info unchanged when the notice file does not exist. Read errors are printed and not
	 * rethrown.
	 */
	private void initInfo(){
		File file =  new File(SystemPathInfo.getSystemDataFilePath()+NOTICE);
		if(!file.exists()){
			return;
		}
		
		BufferedReader reader = null;
		StringBuilder tips = new StringBuilder();
		try{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
			String tip = reader.readLine();
			// Reading stops at the first empty line or at end of file, and each kept line gets a
			// trailing newline. For example, lines "A", "B", "", "C" give "A\nB\n".
			while(!StringUtil.isStringEmptyOrNull(tip)){
				tips.append(tip+"\n");
				tip = reader.readLine();
			}
			// Assigned only after the loop finishes, so an error partway through the file drops
			// everything read so far.
			info = tips.toString();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			IOUtil.close(reader);
		}
	}
	
	/**
	 * The maps are dereferenced later in createDialogArea, so both must be non-null by the time
	 * the dialog opens.
	 */
	public ImportNoticeDialog(Shell parentShell,Map<String,String> names,Map<String,String> prices,String message) {
		super(parentShell);
		this.names = names;
		this.prices = prices;
		this.message = message;
		initInfo();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("导入08清单");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		
		//添加grid布局
		GridLayout glcomp = new GridLayout(1,false);
		glcomp.marginHeight = 15;
		glcomp.marginWidth = 20;
		container.setLayout(glcomp);
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL));
	
		// The message label is added only when a message is set; otherwise the layout starts with
		// the name rows.
		if(!StringUtil.isStringEmptyOrNull(message)){
			HLabel hMessage = new HLabel(container, SWT.NONE);
			hMessage.setText(message);
			hMessage.setLayoutData(new GridData(SWT.LEFT));
		}
		// Creation order sets the top-to-bottom order in the one-column grid.
		createNamePart(container);
		createPricePart(container);
		createTips(container);
		return container;
	}
	
	private  void createTips(Composite container){
		HLabel hInfo = new HLabel(container, SWT.NONE);
		hInfo.setText("造价偏差可能由以下原因造成:");
		hInfo.setLayoutData(new GridData(SWT.LEFT));
		
		HText tips = new HText(container, SWT.BORDER|SWT.MULTI|SWT.WRAP|SWT.V_SCROLL|SWT.READ_ONLY);
		// The text box is still created, left empty, when no notice text was loaded.
		if(!StringUtil.isStringEmptyOrNull(info)){
			tips.setText(info);
		}
		GridData gdTips = new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_VERTICAL);
		// Preferred size of 300 by 150, with a vertical scrollbar for longer text.
		gdTips.heightHint = 150;
		gdTips.widthHint = 300;
		tips.setLayoutData(gdTips);
	}

	private void createPricePart(Composite container){
		Composite priceComp = new Composite(container, SWT.NONE);
		// Four columns put both label and value pairs on one row: before label, before value,
		// after label, after value.
		GridLayout glpriceComp = new GridLayout(4,false);
		glpriceComp.marginHeight = 10;
		glpriceComp.marginWidth = 0;
		priceComp.setLayout(glpriceComp);
		priceComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
		
		HLabel loldPrice = new HLabel(priceComp, SWT.NONE);
		loldPrice.setText("导入前造价:");
		loldPrice.setLayoutData(new GridData(SWT.LEFT));
		
		HText toldPrice = new HText(priceComp, SWT.BORDER|SWT.RIGHT|SWT.READ_ONLY);
		// The prices map must hold values under BEFORE_PRICE and AFTER_PRICE.
		toldPrice.setText(prices.get(BEFORE_PRICE));
		toldPrice.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
		
		HLabel lnewPrice = new HLabel(priceComp, SWT.NONE);
		lnewPrice.setText("导入后造价:");
		
		HText tnewPrice = new HText(priceComp, SWT.BORDER|SWT.RIGHT|SWT.READ_ONLY);
		tnewPrice.setText(prices.get(AFTER_PRICE));
		tnewPrice.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
	}
	
	private void createNamePart(Composite container){
		// Each name row has its own two-column composite, so the two label columns are sized
		// independently.
		Composite titleComp = new Composite(container, SWT.NONE);
		GridLayout gltitleComp = new GridLayout(2,false);
		gltitleComp.marginWidth = 0;
		titleComp.setLayout(gltitleComp);
		titleComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
		
		HLabel title = new HLabel(titleComp, SWT.NONE);
		title.setText("已成功导入:");
		title.setLayoutData(new GridData(SWT.LEFT));
		
		HText toldName = new HText(titleComp, SWT.BORDER|SWT.READ_ONLY);
		// The names map must hold values under BEFORE_NAME and AFTER_NAME.
		toldName.setText(names.get(BEFORE_NAME));
		toldName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
	
		Composite newNameComp = new Composite(container, SWT.NONE);
		GridLayout glnewNameComp = new GridLayout(2,false);
		glnewNameComp.marginWidth = 0;
		newNameComp.setLayout(glnewNameComp);
		newNameComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
		
		HLabel lnewName = new HLabel(newNameComp, SWT.NONE);
		lnewName.setText("新文件名:  ");
		lnewName.setLayoutData(new GridData(SWT.LEFT));
		
		HText tnewName = new HText(newNameComp, SWT.BORDER|SWT.READ_ONLY);
		tnewName.setText(names.get(AFTER_NAME));
		tnewName.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL));
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only an OK button is created, so the dialog has no cancel button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	@Override
	protected Point getInitialSize() {
		// The initial size is fixed at 500 by 350 whatever the content.
		return new Point(500, 350);
	}

	/**
	 * Replaces any text read from the notice file. It is shown only if set before the dialog area
	 * is created.
	 */
	public void setInfo(String info) {
		this.info = info;
	}
	
}

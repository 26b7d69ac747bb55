/*
 * Shows in a grid the project materials whose codes need recoding, with buttons to recode them
 * automatically or to run the check again. Grid rows come from MateCodeUtil applied to the
 * project's full material list, and edits in the dispCode column go through a
 * MaterialCodeEditingSupport given that full list. setProject must be called before either button
 * is pressed, since both handlers read project.
 */
package com.drametia.mole.bid.composite;

import com.drametia.atom.cost.business.listing.Material;
import com.drametia.atom.cost.business.project.Project;
import com.drametia.atom.cost.business.util.MateCodeUtil;
import com.drametia.atom.shell.frame.views.ProjectViewUtils;
import com.drametia.atom.shell.project.material.support.MaterialCodeEditingSupport;
import com.drametia.atom.shell.util.grid.dataviewer.MaterialDataViewerEx;
import com.drametia.basic.ui.grid.BaseGridComposite;
import com.drametia.basic.ui.grid.contentprovider.CommonContentProvider;
import com.drametia.basic.ui.widget.HButton;
import com.drametia.basic.ui.widget.HComposite;
import com.drametia.basic.ui.widget.HLabel;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CheckBCMaterialGridComposite extends BaseGridComposite{
	private Project project;

	private Button autoRecode;
	private Button recheck;

	private MaterialCodeEditingSupport codeEditingSupport;

	public CheckBCMaterialGridComposite(Composite parent, int style,	String schemeName) {
		super(parent, schemeName, style);
		// Runs after super(...) because it reads gridTreeViewer and columnGenerator.
		buildGridEvent();
	}
	/**
	 * Called from createTopPart only after both buttons are created, since adding listeners
	 * earlier would dereference null fields.
	 */
	private void buildButtonEvent(){
		//自动重编码
		this.autoRecode.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				autoResetSubCode();
			}
		});

		this.recheck.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				recheck();
			}
		});
	}
	private void buildGridEvent(){
		this.codeEditingSupport=new MaterialCodeEditingSupport(gridTreeViewer,"dispCode",this.columnGenerator.getDataViewers());
		this.columnGenerator.setEditingSupport("dispCode",this.codeEditingSupport);

	}
	@Override
	public Control createTopPart(Composite parent) {

		Composite composite=new HComposite(parent, SWT.NONE);
		// Four columns: the notice spans all four, an empty label fills two as a spacer, and the
		// two buttons take the last two cells of the second row.
		composite.setLayout(new GridLayout(4,false));
		GridDataFactory.fillDefaults().grab(true, false).applyTo(composite);

		Label textLabel=new Label(composite,SWT.NONE);
		// Tells the user that codes like B001 are suggested under the provincial rule and that
		// recoding cannot be undone.
		String text="说明：以下材料按省站规则，建议采用类似B001形式的编码。\n\n注意：重编码后，编码无法恢复。";
		textLabel.setText(text);
		GridDataFactory.fillDefaults().grab(true, false).span(4, 1).applyTo(textLabel);

		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(new HLabel(composite,SWT.NONE));

		this.autoRecode=new HButton(composite, SWT.NONE);
		this.autoRecode.setText("自动重编码");
		this.autoRecode.setToolTipText("自动转换材料编码为补充编码");



		this.recheck=new HButton(composite, SWT.NONE);
		this.recheck.setText("重新检查");
		this.recheck.setToolTipText("重新检查补充材料是否存在重码");

		this.buildButtonEvent();

		return composite;
	}

	@Override
	public void setDataViewer() {
		this.columnGenerator.registDataViewer(Material.class, new MaterialDataViewerEx());
	}

	@Override
	public void setContentProvider() {
		gridTreeViewer.setContentProvider(new CommonContentProvider());
	}

	@Override
	public Composite createBottomPart(Composite parent) {

		// No bottom area is built for this grid.
		return null;
	}

	/**
	 * 重新检查
	 */
	private void recheck(){
		this.grid.deselectAll();
		// Recomputes the rows from the whole project list, so the grid reflects the codes as they
		// are now.
		this.setInput(MateCodeUtil.getMateNeedsRecode(project.getMaterialList()));
		this.gridTreeViewer.refresh();
	}


	/**
	 * 自动重编码，只对input中的数据进行重编码，并刷新检查页面
	 */
	private void autoResetSubCode(){

		@SuppressWarnings("unchecked")
		List<Material> input=(List<Material>) gridTreeViewer.getInput();
		MateCodeUtil.recodeMaterial(project.getMaterialList(), input);

		ProjectViewUtils.refreshViewsExceptReport();

		this.openInformation("自动重编码成功!");

		 //刷新
		this.grid.deselectAll();
		// The input is not recomputed here, so the same rows stay listed with their new codes
		// until the check is run again.
		gridTreeViewer.refresh();
	}

	public void setProject(Project project) {
		this.project = project;
		// The editing support receives the whole project list, not just the rows shown in the
		// grid.
		this.codeEditingSupport.setList(project.getMaterialList());
	}

}

/*
 * Builds a SubProject through BidProjectHelper from the DXGCMC value, storing ZBMBMC as its
 * template name, then hands each DWGC child node to the UnitProject converter. The base template
 * runs build and then readNextInfo. When DXGCMC is empty, build returns null, readNextInfo skips
 * the children and unmarshal returns null.
 */
package com.drametia.mole.bid.dynamics.conterverV1_0;

import com.drametia.atom.cost.business.project.SubProject;
import com.drametia.atom.cost.business.project.UnitProject;
import com.drametia.mole.bid.util.project.BidProjectHelper;
import com.drametia.mole.trans.util.ConvertConfig;
import com.drametia.support.tools.StringUtil;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public class BidSubProConverterV1_0 extends BidBaseConverter {
	public BidSubProConverterV1_0(ConvertConfig config){
		super(config);
	}
	
	public Object unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context){
		return super.unmarshal(reader, context);
	}
	
	protected Object build(HierarchicalStreamReader reader){
		String subProjName = readStrValue(reader, "DXGCMC");
		if(StringUtil.isStringEmptyOrNull(subProjName)) return null;
		SubProject subProject = BidProjectHelper.bidprojectCtrl.addSubProject(subProjName);
		//工程特征
		String gcTeZheng = readStrValue(reader, "ZBMBMC") ;
		// Unlike the group and caption converters, ZBMBMC has no fallback here, so an empty value
		// is stored as is.
		subProject.setZbTempName(gcTeZheng);
		return subProject;
	}
	
	protected void readNextInfo(HierarchicalStreamReader reader,UnmarshallingContext context,Object obj){
		if(obj == null) return;
		SubProject project = (SubProject)obj;
		String nodeName = "";
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			nodeName = reader.getNodeName();
			if("DWGC".equals(nodeName)){//单位工程：DWGC
				// The SubProject is passed as the parent while the registered UnitProject
				// converter reads the DWGC node.
				context.convertAnother(project, UnitProject.class);
			}
			reader.moveUp();
		}
	}

	@Override
	public boolean canConvert(Class clz) {
		return SubProject.class.equals(clz);
	}
	
}

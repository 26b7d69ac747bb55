/*
 * Declares an empty Eclipse UI plug-in class that adds nothing to the lifecycle it inherits from
 * AbstractUIPlugin.
 */
package com.drametia.mole.bid.basic;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class BidbasicPlugin extends AbstractUIPlugin {

}

package gui;

import java.awt.Component;

/************************************************************************************************
 * Just a nice little empty dummy component.
 ***********************************************************************************************/
final class HiddenComponent extends Component {}

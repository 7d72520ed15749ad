/*
 * Platform stand-in for the web client: the bean of the workflow dialogs (callers only test for
 * this type).
 */
package psdi.webclient.system.beans;

public class WorkflowBean extends DataBean
{
}

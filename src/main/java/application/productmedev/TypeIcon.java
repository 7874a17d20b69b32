/*
 * Holds four package-visible ints: no, id, and two drawable values named for the normal and the
 * selected state.
 */
package application.productmedev;

class TypeIcon {
	
	int no;
	int id;
	int drawable;
	int drawableSelected;
 
    public TypeIcon() {
        
    }


    public TypeIcon(int no, int id, int drawable, int drawableSelected) {
        this.no= no;
        this.id = id;
        this.drawable = drawable;
        this.drawableSelected = drawableSelected;
    }
    
}

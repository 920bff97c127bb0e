package com.velmevel.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

// 옥타브 선택 단추들
public class OctaveSelector {

    public interface OctaveListener {
        void onOctaveChanged(int octave);   // 옥타브가 바꼈음을 알린다
        void doredraw();    // 화면갱신을 요청한다
    }

    private Rect _bounds = new Rect();  // 그려질 영역
    private Rect _tmpRct = new Rect();  // 임시사각형
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);    // 그림그리기에 쓰이는 펜
    private int _typesCount = 5;    // 옥타브 설정단추의 개수
    private int _selectorW = 1;     // 단추 한개의 크기
    private int _margin = 1;        // 마구리
    private int _activeType = 0;    // 활성화된 옥타브 인덕스 0~4

    private int _hitType = -1;      // 현재 클릭된 옥타브 인덕스 0~4
    private boolean _bHitted = false;   // 옥타브 설정단추들의 영역에서 터치된것을 확인
    private OctaveListener _listener = null;    // 옥타브의 위치, 화면갱신 지시자

    public void setListener( OctaveListener listener ) {    // 지시자를 설정한다
        _listener = listener;
    }

    public void setBounds( Rect bnds ) {    // 옥타브설정단추들이 그려진 직4각형영역을 설정
        int h, w;
        _bounds.set(bnds);

        h = _bounds.height();
        w = _bounds.width();
        // Buttons stay square: the width is split in five and capped by the height. For example,
        // 500x80 bounds give 100, capped to 80, with margin 8 and text size 40.
        _selectorW = w / _typesCount;
        if( _selectorW > h ) {
            _selectorW = h;
        }
        _margin = _selectorW / 10;
        _paint.setTextSize( _selectorW / 2 );
    }

    // 옥타브설정단추들을 그린다.
    public void draw( Canvas canvas ) {
        try {

            int l, t;
            int save = canvas.save();   // 현재 캔버스 상태를 보관한다.

            canvas.clipRect(_bounds);   // 설정단추들이 그려질 영역으로 그리기를 제한한다.

            l = _bounds.left;
            // Centres the square row vertically. For example, height 100 and width 80 give top+10.
            t = _bounds.top + (_bounds.height() - _selectorW) / 2;

            for( int i=0; i<_typesCount; i++ ) {    // 설정단추들을 그린다.
                drawType( canvas, l, t, i );
                l += _selectorW;
            }

            canvas.restoreToCount(save);    // 캔버스 상태를 회복한다.

        } catch(Throwable ex) {}
    }

    private void drawType( Canvas canvas, int l, int t, int i ) {   // l,t 위치에 있는 i-번째 설정단추를 그린다

        String shortType;

        if( _hitType == i ) {   // i-번째 설정단추가 터치되였다면 짙은 남회색으로 바탕을 칠한다.
            _tmpRct.set(l + _margin, t + _margin, l + _selectorW - _margin, t + _selectorW - _margin);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);   // 윤곽선과 채우기
            _paint.setColor(0xff252B3B);
            canvas.drawRect(_tmpRct, _paint);
        }

        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if( i == _activeType ) {   // i-번째 설정단추가 현재단추라면 짙은 남회색으로 바탕을 칠한다.
            _tmpRct.set(l + _margin, t + _margin, l + _selectorW - _margin, t + _selectorW - _margin);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setColor(0xff252B3B);
            canvas.drawRect(_tmpRct, _paint);
            _paint.setColor(0xffBC5D1C);    // 주황색계렬로 칠한다.
        } else {
            _paint.setColor(0xff3B3B43);    // 회색계렬로 칠한다.
        }

        // Labels are 1-based, so index 0 shows "1".
        shortType = "" + (i + 1);   // i-번째 단추에 표시할 글자를 얻는다
        // TextPaint전용함수를 써서 shortType이 차지하는 직4각형의 크기를 _tmpRct에 반환한다
        _paint.getTextBounds(shortType, 0, shortType.length(), _tmpRct);
        // i-번째 단추의 글자를 출력한다.
        canvas.drawText(shortType, l + (_selectorW - _tmpRct.width()) / 2, t + _tmpRct.height() +
                (_selectorW - _tmpRct.height()) / 2, _paint);
    }

    // 터치된 x-좌표, y-좌표가 어느 옥타브설정단추에 있는가를 알아본다
    protected int hit( int x, int y ) {
        int l = _bounds.left;
        for( int i = 0; i < _typesCount; i++ ) {
            // Only x is tested, since callers check the bounds first. A shared edge belongs to the
            // left button, and x past the last button returns -1 when the height capped the width.
            if( x <= _selectorW + l ) {
                return i;
            }
            l += _selectorW;
        }

        return -1;
    }

    public void setSelection(int selection) {   // 옥타브를 설정한다
        // A value outside 0 to 4 highlights no button.
        _activeType = selection;
    }

    // 터치사건을 처리한다. 처리했으면 true를 돌려준다
    public boolean handleTouchEvent( MotionEvent motionEvent ) {
        try {

            final int action = motionEvent.getActionMasked();
            final int xx = (int) motionEvent.getX();
            final int yy = (int) motionEvent.getY();

            switch( action ) {
                case MotionEvent.ACTION_DOWN: {     // 누른 경우
                    _hitType = -1;
                    _bHitted = false;

                    if(_bounds.contains(xx, yy)) {      // 누른 위치에 옥타브설정단추가 있는가 분석한다.
                        _hitType = hit(xx, yy);         // 만일있다면 누른위치에 있는 i-번째 단추의 값을 얻는다
                        _bHitted = true;
                        if (_listener != null) {
                            _listener.doredraw();       // 화면갱신을 지시한다
                        }
                    }

                    break;
                }

                case MotionEvent.ACTION_UP: {       // 누른것을 푼 경우
                    // A press that started on no button leaves the release to other handlers.
                    if( _hitType < 0 ) {
                        return false;
                    }

                    if( _bounds.contains(xx, yy) ) {
                        int selType = hit(xx, yy); // 푼 위치가 누른 위치와 같은 단추인가를 분석한다
                        // A release over a different button selects nothing, so the press is
                        // simply dropped.
                        if( selType == _hitType ) {    // 맞는 경우라면
                            _activeType = _hitType;     // 활성화 옥타브 인덕스값을 얻는다
                            if (_listener != null) {
                                _listener.onOctaveChanged(_activeType); // 옥타브가 바뀌였음을 알린다
                            }
                        }
                    }

                    _hitType = -1;
                    if (_listener != null) {
                        _listener.doredraw();   // 갱신지시를 보낸다
                    }
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    _hitType = -1;
                    if (_listener != null) {
                        _listener.doredraw();
                    }

                    return true;
                }

            }

            // Moves and other actions are consumed only while the last press began inside the
            // bounds.
            if (_bHitted) {
                return true;
            }
            return false;

        } catch(Throwable ex) {
            return true;
        }
    }

}

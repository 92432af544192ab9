Làng Rồng
Rừng Trúc
Núi Đá
Thành Cổ

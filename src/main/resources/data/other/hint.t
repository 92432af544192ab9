Dùng phím mũi tên hoặc 2, 4, 6, 8 để đi lại.
Đi qua mép trái hoặc phải để sang vùng đất bên cạnh.
Phím mềm trái mở menu trò chơi.
Nhớ lưu tiến trình trong menu trò chơi.
Cửa hàng trong menu trò chơi bán vàng và cấp độ.
